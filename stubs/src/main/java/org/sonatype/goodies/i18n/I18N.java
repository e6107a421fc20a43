// Stand-in for the host's helper library: a message bundle whose methods return their default message.
package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

import org.sonatype.goodies.i18n.MessageBundle.DefaultMessage;

public class I18N
{
  private I18N() { }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> method.getAnnotation(DefaultMessage.class).value()));
  }
}

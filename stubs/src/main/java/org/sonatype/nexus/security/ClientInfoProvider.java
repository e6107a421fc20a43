// Stand-in for the host: the client on whose behalf the current thread works.
package org.sonatype.nexus.security;

public class ClientInfoProvider
{
  private final ThreadLocal<String[]> clientInfo = new ThreadLocal<>();

  public void setClientInfo(final String remoteIp, final String userId) {
    clientInfo.set(new String[]{remoteIp, userId});
  }

  public void unsetClientInfo() {
    clientInfo.remove();
  }

  public String getRemoteIp() {
    String[] info = clientInfo.get();
    return info == null ? null : info[0];
  }

  public String getUserId() {
    String[] info = clientInfo.get();
    return info == null ? null : info[1];
  }
}

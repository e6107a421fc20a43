// Stand-in for the host: one page of a browse, with the token that continues it.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

public interface Continuation<E>
    extends Collection<E>
{
  String nextContinuationToken();
}

/*
 * A registered domain handler implements both calls, one answering later and one answering
 * directly.
 */
package com.caltato.communicator.Interface;

import com.caltato.communicator.vo.GpmCommunicatorMessage;

public interface GpmCommunicatorReceiver {
  void onRequestMessageAsync(GpmCommunicatorMessage message);

  GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message);
}

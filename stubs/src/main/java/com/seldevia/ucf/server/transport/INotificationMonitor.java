// Stand-in for the server host's questions to the client's user.
package com.seldevia.ucf.server.transport;

public interface INotificationMonitor
{
  /**
   * The user's answer, or null when there is none.
   */
  String notifyEvent(String eventId, String message, int kind, String[] choices);
}

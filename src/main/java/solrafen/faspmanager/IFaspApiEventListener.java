package solrafen.faspmanager;

interface IFaspApiEventListener {
  /**
   * Gets called when the native side API wants to pass a StreamSessionEvent to the Java side.
   * 
   * @param streamSessionEvent
   *        the event passed by the native api
   */
  void streamEventHandler(StreamSessionEvent streamSessionEvent);
}

/*
 * Process-wide singleton that holds the domain-to-receiver map and the game object name used for
 * answers. initialize stores the name first, then creates the named class by reflection so that
 * its constructor can register receivers. The map is a plain HashMap, so a domain keeps only its
 * latest receiver.
 */
package com.caltato.communicator.internal;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;

import java.util.HashMap;
import java.util.Map;

public class Communicator {

  private static final Communicator instance = new Communicator();

  private final Map<String, GpmCommunicatorReceiver> receivers = new HashMap<>();

  /**
   * Name of the Unity game object that receives the responses.
   */
  private String gameObjectName;

  public static Communicator getInstance() {
    return instance;
  }

  public void initialize(String className, String data) throws Exception {
    gameObjectName = data;
    initializeClass(className);
  }

  /**
   * The created class registers its receivers in its own constructor.
   */
  public void initializeClass(String className) throws Exception {
    // The class needs a public no-argument constructor, and an unknown name throws
    // ClassNotFoundException.
    Class.forName(className).getConstructor().newInstance();
  }

  public void addReceiver(String domain, GpmCommunicatorReceiver receiver) {
    receivers.put(domain, receiver);
  }

  public GpmCommunicatorReceiver getReceiver(String domain) {
    return receivers.get(domain);
  }

  public String getGameObjectName() {
    return gameObjectName;
  }
}

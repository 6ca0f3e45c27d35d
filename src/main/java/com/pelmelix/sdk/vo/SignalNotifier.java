/*
 * Process-wide Observable that lets components tell registered observers that a signal changed.
 */
package com.pelmelix.sdk.vo;

import java.util.Observable;

public class SignalNotifier extends Observable
{
  private static SignalNotifier instance;

  /**
   * Throws if an instance already exists, so only the first construction succeeds, whether direct
   * or through getInstance.
   */
  public SignalNotifier()
    throws Exception
  {
	    if (instance != null) {
	      throw new Exception("This is a singleton.  Only one instance should be created.");
	    }
	    instance = this;
  }

  public static SignalNotifier getInstance()
  {
    if (instance == null) {
      try {
        instance = new SignalNotifier();
      } catch (Exception e) {
      }
    }
    return instance;
  }

  public void signalUpdate(long value)
  {
    // setChanged is required because notifyObservers does nothing unless the flag is set.
    // Observers receive null, and value is not passed on.
    setChanged();
    notifyObservers();
  }

  
  public void signalLongChange(long value) {
	  setChanged();
	  notifyObservers();
  }
  
  public void signalIntChange(int value) {
	  setChanged();
	  notifyObservers();   
  }
}

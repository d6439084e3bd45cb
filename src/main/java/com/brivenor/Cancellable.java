/*
 * Declares a single no-argument callback, onCancel, with no return value.
 */
package com.brivenor;

public interface Cancellable {

  public abstract void onCancel();
  
}

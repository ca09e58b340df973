/*
 * Base for the IMS call handlers: it keeps the MPS session given at construction, and subclasses
 * act on it in process().
 */
package de.taldania.cobol.ims;

import de.taldania.spgtm.server.mps.MpsSession;

public abstract class ImsFunction {
  private final MpsSession mpsSession;

  protected ImsFunction(MpsSession mpsSession) {
    this.mpsSession = mpsSession;
  }

  protected MpsSession getMpsSession() {
    return mpsSession;
  }

  public abstract void process();
}

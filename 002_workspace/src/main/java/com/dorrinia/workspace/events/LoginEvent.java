/*
 * Login event that pairs an Identity with an ApplicationType; both are fixed at construction and
 * subscribers can read them.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.identity.Identity;

public class LoginEvent extends AbstractEvent {

  private Identity identity;
  private ApplicationType type;

  public LoginEvent(Identity identity, ApplicationType type) {
    this.identity = identity;
    this.type = type;
  }

  public Identity getIdentity() {
    return identity;
  }

  public ApplicationType getType() {
    return type;
  }
  
}

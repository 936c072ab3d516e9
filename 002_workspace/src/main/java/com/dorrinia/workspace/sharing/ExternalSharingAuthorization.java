/*
 * Holds a sharing's id and the hash code of its password as an immutable, serializable value. Two
 * instances are equal only when both the id and the password hash match, and a sharing without a
 * password stores 0.
 */
package com.dorrinia.workspace.sharing;

import com.dorrinia.workspace.ExternalSharing;

import java.io.Serializable;

public class ExternalSharingAuthorization implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long externalSharingId;

  /**
   * Set from String.hashCode of the password when the object is built; the password text itself is
   * not kept.
   */
  private final int passwordHash;

  public ExternalSharingAuthorization(final ExternalSharing externalSharing) {
    externalSharingId = externalSharing.getId();

    final String password = externalSharing.getPassword();
    passwordHash = (password == null ? 0 : password.hashCode());
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // XOR of the high and low halves folds the 64-bit id into 32 bits.
    hash = 67 * hash + (int)(this.externalSharingId ^ (this.externalSharingId >>> 32));
    hash = 67 * hash + this.passwordHash;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ExternalSharingAuthorization other = (ExternalSharingAuthorization) obj;
    if (this.externalSharingId != other.externalSharingId) {
      return false;
    }
    if (this.passwordHash != other.passwordHash) {
      return false;
    }
    return true;
  }

}

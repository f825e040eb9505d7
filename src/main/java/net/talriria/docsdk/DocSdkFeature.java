/*
 * Holds one attack type with a pipeline name and an expiration string; with no setters, the fields
 * keep the values given to the constructor.
 */
package net.talriria.docsdk;

public class DocSdkFeature {
  private AttackType attackType;
  private String pipelineName;
  /**
   * Kept as a plain string; nothing here parses or checks its format.
   */
  private String expirationDate;

  public DocSdkFeature(
      AttackType attackType,
      String pipelineName,
      String expirationDate
  ) {
    this.attackType = attackType;
    this.pipelineName = pipelineName;
    this.expirationDate = expirationDate;
  }

  public AttackType getAttackType() {
    return attackType;
  }

  public String getPipelineName() {
    return pipelineName;
  }

  public String getExpirationDate() {
    return expirationDate;
  }

  @Override
  public String toString() {
    return "DocSdkFeature{" +
        " attackType=" + attackType +
        ", pipelineName=" + pipelineName +
        ", expirationDate=" + expirationDate +
        '}';
  }
}

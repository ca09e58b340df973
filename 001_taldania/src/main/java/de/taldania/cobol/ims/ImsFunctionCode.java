/*
 * Lists the IMS function codes handled locally, each with its short code, a display name and the
 * minimum number of arguments that must follow the function code.
 */
package de.taldania.cobol.ims;

public enum ImsFunctionCode {
                      // ENUM NAME (Short, Long, minParamCnt)
  GU                      ("GU"  , "Get Unique", 2),
  GN                      ("GN"  , "Get Next", 2),
  ISRT                    ("ISRT", "Insert", 2),
  ROLB                    ("ROLB", "Rollback Databse", 1),
  ROLL                    ("ROLL", "Rollback Database and Transaction", 0),
  CHNG                    ("CHNG", "Change", 2),
  PURG                    ("PURG", "Purge", 1);
  
  private final String code;
  private final String name;
  private final int minParamCnt;
  
  ImsFunctionCode(String code, String name, int minParamCnt) {
    this.code = code;
    this.name = name;
    this.minParamCnt = minParamCnt;
  }
  
  @Override
  public String toString() {
    return name + "(" + code + ")";
  }
  
  public String getCode() {
    return code;
  }
  
  public String getName() {
    return name;
  }
  
  public int getMinParamCnt() {
    return minParamCnt;
  }

  /**
   * The match ignores case and returns null for unknown codes; "gu" yields GU, while "DLET" yields
   * null, which cbltdli passes to Heirloom.
   */
  public static ImsFunctionCode getImsFunction(String functionCode) {
    for (ImsFunctionCode imsFunction : values()) {
      if (imsFunction.getCode().equalsIgnoreCase(functionCode)) {
        return imsFunction;
      }
    }
    return null;
  }
}

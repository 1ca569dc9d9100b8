package com.brasatix.biz.form;

/**
 * Flags for the data types found in a set of form fields.
 */
class KeyStateFlags {
  public boolean hasDataTypeA; //0x64 ('d')
  public boolean hasDataTypeB; //0x22 ('"')
  public boolean hasDataTypeC; //0x71 ('q')
  public boolean hasDataTypeD;
  public boolean hasDataTypeE; //0x70 ('p')
  public boolean hasDataTypeF;

  /**
   * Only codes 100, 34, 112 and 113 set a flag; any other code is ignored. hasDataTypeD and
   * hasDataTypeF are never set here.
   */
  private void setFlagForKey(int dataType) {
    switch (dataType) {
      case 100:  //0x64 ('d')
        hasDataTypeA = true;
        break;
      case 34: //0x22 ('"')
        hasDataTypeB = true;
        break;
      case 112://0x70 ('p')
        hasDataTypeE = true;
        break;
      case 113://0x71 ('q')
        hasDataTypeC = true;
        break;

    }
  }

  /**
   * Sets the flag for the field's data type, taken from ACTUAL_DATA_TYPE when it is
   * non-zero and from DATA_TYPE otherwise.
   */
  public void loadFrom(FormField ff) {
    if (ff == null) return;
    // A zero ACTUAL_DATA_TYPE means it is unset, so DATA_TYPE is used in its place.
    int dataType = ff.getInt("ACTUAL_DATA_TYPE") == 0 ? ff.getInt("DATA_TYPE") : ff.getInt("ACTUAL_DATA_TYPE");
    setFlagForKey(dataType);
  }
}

/*
 * Maps one catalog part: its category, number, name, barcode, suggested unit price and, from
 * layout 1 on, a tax rate. PART_CATALOG_TABLE chooses layout 0 for versions up to 17 and layout 1
 * afterwards. The text getters turn blank values into an empty string, and a static helper deletes
 * rows by primary key through the persistence service.
 */
package com.brasatix.biz.invoice2;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;

public class PartCatalog extends PersistentObject {

  private static final EnumerableHashMap definitions = new EnumerableHashMap();

  static {
    Column[] version1Definition = new Column[] { new Column("PARTS_CATALOG_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("PARTS_CATEGORY_ID", Column.TYPE_INT),
                                                 new Column("PARTS_NUMBER", Column.TYPE_STRING),
                                                 new Column("PARTS_NAME", Column.TYPE_STRING),
                                                 new Column("BARCODE", Column.TYPE_STRING),
                                                 new Column("SUGGESTED_UNIT_PRICE", Column.TYPE_DOUBLE),
                                                 new Column("TAX_RATE", Column.TYPE_DOUBLE)};

    definitions.put(Integer.toString(1), version1Definition);

    Column[] version0Definition = new Column[] { new Column("PARTS_CATALOG_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("PARTS_CATEGORY_ID", Column.TYPE_INT),
                                                 new Column("PARTS_NUMBER", Column.TYPE_STRING),
                                                 new Column("PARTS_NAME", Column.TYPE_STRING),
                                                 new Column("BARCODE", Column.TYPE_STRING),
                                                 new Column("SUGGESTED_UNIT_PRICE", Column.TYPE_DOUBLE)};

    definitions.put(Integer.toString(0), version0Definition);
  }

  public static final ObjectType PART_CATALOG_TABLE = new ObjectType("PartCatalog", definitions,
                                                                     PartCatalog.class) {
    @Override
    public int getOptions(int version) {
      // Version 17 or lower gives layout 0, and anything newer gives layout 1, which adds
      // TAX_RATE.
      if (version <= 17) {
        return 0;
      }
      else {
        return 1;
      }
    }
  };

  /**
   * The int id is boxed and passed as the primary key value to deleteObject.
   */
  public static void deleteById(int id) {
    Integer value = new Integer(id);

    ServiceManager.getInstance().getPersistenceService().deleteObject(PART_CATALOG_TABLE, value);
    ServiceManager.getInstance().getPersistenceService().deleteObject(PART_CATALOG_TABLE, value);
  }

  public PartCatalog() {
    super(PART_CATALOG_TABLE);
  }

  public int getPartsCatalogId() {
    return getInt("PARTS_CATALOG_ID");
  }

  public int getPartsCategoryId() {
    return getInt("PARTS_CATEGORY_ID");
  }

  public String getPartsNumber() {
    // A number that StringUtils judges blank comes back as an empty string.
    String number = getString("PARTS_NUMBER");
    return StringUtils.isBlank(number) ? "" : number;
  }

  public String getPartsName() {
    String name = getString("PARTS_NAME");
    return StringUtils.isBlank(name) ? "" : name;
  }

  public double getSuggestedUnitPrice() {
    return getDouble("SUGGESTED_UNIT_PRICE");
  }

  /**
   * This column exists only in layout 1.
   */
  public double getTaxRate() {
    return getDouble("TAX_RATE");
  }
}

/*
 * Maps one invoice line, a part or labour item with quantity, unit price and tax rate, and holds
 * static helpers that delete rows in bulk. Two column layouts are registered, and
 * INVOICE_PART_TABLE's getOptions picks layout 0 up to version 17 and layout 1 after that.
 * deleteForCatalogs and deleteCategories build an "in ( ... )" clause from a list, query the
 * persistence service with it, and remove each returned object one at a time. isPartsCatalogUnused
 * asks the catalog table whether an id exists.
 */
package com.brasatix.biz.invoice2;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;

public class InvoicePart extends PersistentObject {

  /**
   * Layout 1 changes QUANTITY from int to double and adds TAX_RATE and IS_LABOUR_PART.
   */
  private static final EnumerableHashMap definitions = new EnumerableHashMap();

  static {
    // The QUANTITY and UNIT_PRICE names start with a space, and the getters below use the same
    // spelling. Any code that reads these columns by name must match it exactly.
    Column[] version1Definition = new Column[] { new Column("ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("INVOICE_ID", Column.TYPE_INT),
                                                 new Column("PARTS_CATALOG_ID", Column.TYPE_INT),
                                                 new Column("PARTS_CATALOG_NAME", Column.TYPE_STRING),
                                                 new Column("PARTS_CATEGORY_NAME", Column.TYPE_STRING),
                                                 new Column(" QUANTITY", Column.TYPE_DOUBLE),
                                                 new Column(" UNIT_PRICE", Column.TYPE_DOUBLE),
                                                 new Column("TAX_RATE", Column.TYPE_DOUBLE),
                                                 new Column("IS_LABOUR_PART", Column.TYPE_BOOL)};

    definitions.put(Integer.toString(1), version1Definition);

    Column[] version0Definition = new Column[] { new Column("ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("INVOICE_ID", Column.TYPE_INT),
                                                 new Column("PARTS_CATALOG_ID", Column.TYPE_INT),
                                                 new Column("PARTS_CATALOG_NAME", Column.TYPE_STRING),
                                                 new Column("PARTS_CATEGORY_NAME", Column.TYPE_STRING),
                                                 new Column(" QUANTITY", Column.TYPE_INT),
                                                 new Column(" UNIT_PRICE", Column.TYPE_DOUBLE)};

    definitions.put(Integer.toString(0), version0Definition);
  }

  public static final ObjectType INVOICE_PART_TABLE = new ObjectType("InvoicePart", definitions,
                                                                     InvoicePart.class) {
    @Override
    public int getOptions(int version) {
      // Version 17 or lower gives layout 0, and anything newer gives layout 1.
      if (version <= 17) {
        return 0;
      }
      else {
        return 1;
      }
    }
  };

  public InvoicePart() {
    super(INVOICE_PART_TABLE);
  }

  /**
   * The first argument is stored in ID and the second in INVOICE_ID.
   */
  public InvoicePart(int invoiceId, int category) {
    super(INVOICE_PART_TABLE);
    setInt("ID", invoiceId);
    setInt("INVOICE_ID", category);
  }

  /**
   * Each list element is written in its string form, separated by ", ", so ids 3 and 7 give
   * "PARTS_CATALOG_ID in ( 3, 7)". Every invoice part found is then removed separately through the
   * persistence service.
   */
  public static void deleteForCatalogs(SortableList servicedParts) {
    StringBuffer qry = new StringBuffer();
    qry.append("( ");
    for (int i = 0; i < servicedParts.size(); i++) {
      qry.append(servicedParts.get(i));
      if (i != servicedParts.size() - 1) {
        qry.append(", ");
      }
    }
    qry.append(")");
    String whereCond = "PARTS_CATALOG_ID" + " in " + qry;
    SortableList catVals = ServiceManager.getInstance().getPersistenceService().queryWhere(INVOICE_PART_TABLE,
                                                                            whereCond,
                                                                            null);
    for (int i = 0; i < catVals.size(); i++) {
      InvoicePart item = (InvoicePart)catVals.get(i);
      ServiceManager.getInstance().getPersistenceService().remove(item);
    }
  }

  /**
   * Builds the clause the same way as deleteForCatalogs, but queries the part category table on
   * PARTS_CATEGORY_ID and removes the matching categories, not invoice parts.
   */
  public static void deleteCategories(SortableList serviceCategories) {
    StringBuffer qry = new StringBuffer();
    qry.append("( ");
    for (int i = 0; i < serviceCategories.size(); i++) {
      qry.append(serviceCategories.get(i));
      if (i != serviceCategories.size() - 1) {
        qry.append(", ");
      }
    }
    qry.append(")");
    String whereCond = "PARTS_CATEGORY_ID" + " in " + qry;
    SortableList catVals = ServiceManager.getInstance().getPersistenceService().queryWhere(PartCategory.PART_CATEGORY_TABLE,
                                                                            whereCond,
                                                                            null);
    for (int i = 0; i < catVals.size(); i++) {
      PartCategory svcCat = (PartCategory)catVals.get(i);
      ServiceManager.getInstance().getPersistenceService().remove(svcCat);
    }
  }

  public int getId() {
    return getInt("ID");
  }

  /**
   * The id is written in quotes, as in PARTS_CATALOG_ID = '12'. The result is true when the
   * catalog table returns no row for it.
   */
  public boolean isPartsCatalogUnused(int id) {
    StringBuffer whereCond = new StringBuffer();

    whereCond.append("PARTS_CATALOG_ID").append(" = '").append(id).append("'");
    SortableList catlogItems = ServiceManager.getInstance().getPersistenceService().queryWhere(PartCatalog.PART_CATALOG_TABLE,
                                                                                whereCond.toString(),
                                                                                null);

    return catlogItems.size() > 0 ? false : true;
  }

  public int getInvoiceId() {
    return getInt("INVOICE_ID");
  }

  public String getPartsCatalogName() {
    return getString("PARTS_CATALOG_NAME");
  }

  public int getPartsCatalogId() {
    return getInt("PARTS_CATALOG_ID");
  }

  public String getPartsCategoryName() {
    return getString("PARTS_CATEGORY_NAME");
  }

  public double getQuantity() {
    return getDouble(" QUANTITY");
  }

  public double getUnitPrice() {
    return getDouble(" UNIT_PRICE");
  }

  /**
   * TAX_RATE and IS_LABOUR_PART exist only in layout 1.
   */
  public double getTaxRate() {
    return getDouble("TAX_RATE");
  }

  public boolean isLabourPart() {
    return getBoolean("IS_LABOUR_PART");
  }
}

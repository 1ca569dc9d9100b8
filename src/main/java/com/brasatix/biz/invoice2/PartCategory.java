/*
 * Maps a part category with its name, sequence number, service organization and, from layout 1 on,
 * a labour flag. It also offers lookups into the part catalog table by category.
 * PART_CATEGORY_TABLE chooses layout 0 up to version 17 and layout 1 afterwards.
 * deleteByServiceOrganizations finds the categories of the given organizations and, for each one,
 * removes its catalog rows through getPartsByCategory before deleting the category row.
 */
package com.brasatix.biz.invoice2;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;

public class PartCategory extends PersistentObject {

  private static final EnumerableHashMap definitions = new EnumerableHashMap();

  static {
    Column[] version1Definition = new Column[] { new Column("PARTS_CATEGORY_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("PARTS_CATEGORY_NAME", Column.TYPE_STRING),
                                                 new Column("SEQ_NUM", Column.TYPE_INT),
                                                 new Column("SERVICE_ORGANIZATION_ID", Column.TYPE_STRING),
                                                 new Column("IS_LABOR_CATEGORY", Column.TYPE_BOOL)};

    definitions.put(Integer.toString(1), version1Definition);

    Column[] version0Definition = new Column[] { new Column("PARTS_CATEGORY_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("PARTS_CATEGORY_NAME", Column.TYPE_STRING),
                                                 new Column("SEQ_NUM", Column.TYPE_INT),
                                                 new Column("SERVICE_ORGANIZATION_ID", Column.TYPE_STRING)};

    definitions.put(Integer.toString(0), version0Definition);
  }

  public static final ObjectType PART_CATEGORY_TABLE = new ObjectType("PartCategory", definitions,
                                                                      PartCategory.class) {
    @Override
    public int getOptions(int version) {
      if (version <= 17) {
        return 0;
      }
      else {
        return 1;
      }
    }
  };

  public static void deleteById(int id) {
    Integer value = new Integer(id);

    ServiceManager.getInstance().getPersistenceService().deleteObject(PART_CATEGORY_TABLE, value);
    ServiceManager.getInstance().getPersistenceService().deleteObject(PART_CATEGORY_TABLE, value);
  }

  /**
   * The ids are joined by ", " after toString, so 5 and 9 give "SERVICE_ORGANIZATION_ID IN (5,
   * 9)", and an empty list gives "IN ()".
   */
  public static void deleteByServiceOrganizations(SortableList serviceOrgs) {
    String where;
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < serviceOrgs.size(); i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(serviceOrgs.get(i).toString());
    }
    // Note: service organization ids are Strings
    StringBuffer bfr = new StringBuffer("SERVICE_ORGANIZATION_ID").append(" IN (").append(sb).append(")");
    where = bfr.toString();

    SortableList categories = ServiceManager.getInstance().getPersistenceService().queryWhere(PART_CATEGORY_TABLE,
                                                                               where,
                                                                               null);

    for (int i = 0; i < categories.size(); i++) {
      PartCategory category = (PartCategory)categories.get(i);
      // Here the category key is passed to deleteObject as a String, while deleteById passes an
      // Integer.
      String catId = String.valueOf(category.getPartsCategoryId());

      // The category's catalog rows go with it, then the category row (deleted by its id as key).
      SortableList parts = category.getPartsByCategory(category.getPartsCategoryId());
      for (int j = 0; j < parts.size(); j++) {
        ServiceManager.getInstance().getPersistenceService().remove((PartCatalog)parts.get(j));
      }
      ServiceManager.getInstance().getPersistenceService().deleteObject(PART_CATEGORY_TABLE, (Object) catId);
    }
  }

  public PartCategory() {
    super(PART_CATEGORY_TABLE);
  }

  public int getPartsCategoryId() {
    return getInt("PARTS_CATEGORY_ID");
  }

  /**
   * Filters the catalog table on both columns, each value in quotes. A null or empty result gives
   * null, and with several matches the first in the returned order is used.
   */
  public PartCatalog findByCategoryAndCatalog(int partsCategoryId, int partsCatalogId) {
    StringBuffer bfr = new StringBuffer("PARTS_CATEGORY_ID").append(" = '").append(partsCategoryId).append("'");
    bfr.append(" AND ").append("PARTS_CATALOG_ID").append(" = '").append(partsCatalogId).append("'");
    String where = bfr.toString();

    SortableList parts = ServiceManager.getInstance().getPersistenceService().queryWhere(PartCatalog.PART_CATALOG_TABLE,
                                                                          where,
                                                                          null);
    return (parts == null || parts.size() < 1) ? null : (PartCatalog)parts.get(0);
  }

  /**
   * Holds the list from the latest getPartsByCategory call.
   */
  private SortableList cachedParts;

  /**
   * The field is cleared first, so every call runs a new query for the given id rather than
   * reusing an earlier list. The id argument, not this row's own id, decides the filter.
   */
  public SortableList getPartsByCategory(int id) {
    cachedParts = null;
    if (cachedParts == null) {
      StringBuffer bfr = new StringBuffer("PARTS_CATEGORY_ID").append(" = '").append(id).append("'");
      String where = bfr.toString();
      cachedParts = ServiceManager.getInstance().getPersistenceService().queryWhere(PartCatalog.PART_CATALOG_TABLE,
                                                                     where,
                                                                     null);
    }
    return cachedParts;
  }

  /**
   * This column exists only in layout 1.
   */
  public boolean isLaborCategory() {
    return getBoolean("IS_LABOR_CATEGORY");
  }

  public String getPartsCategoryName() {
    String name = getString("PARTS_CATEGORY_NAME");
    // A name that StringUtils judges blank comes back as an empty string.
    return StringUtils.isBlank(name) ? "" : name;
  }
}

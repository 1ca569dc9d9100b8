/*
 * Maps an invoice row to the persistence layer. Three column layouts are registered under keys 0,
 * 1 and 2, and INVOICE_TABLE's getOptions picks one from a version number. The accessors read
 * stored costs, tax and comments by column name, and getTotal adds the three amounts and rounds to
 * cents. expandExponent is a standalone string helper that uses no row data.
 */
package com.brasatix.biz.invoice2;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.persistence.Column;
import com.brasatix.device.persistence.ObjectType;
import com.brasatix.device.persistence.PersistentObject;

public class Invoice extends PersistentObject {

  /**
   * Column arrays keyed by "0", "1" and "2". Layout 0 has TAX_RATE and no TOTAL_TAX, layout 1 has
   * TOTAL_TAX, and layout 2 adds COMMENTS.
   */
  private static final EnumerableHashMap definitions = new EnumerableHashMap();

  static {
    Column[] version2Definition = new Column[] { new Column("INVOICE_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("RELATED_JOB_ID", Column.TYPE_INT),
                                                 new Column("LABOUR_COST", Column.TYPE_DOUBLE),
                                                 new Column("TOTAL_PARTS_COST", Column.TYPE_DOUBLE),
                                                 new Column("TOTAL_TAX", Column.TYPE_DOUBLE),
                                                 new Column("COMMENTS", Column.TYPE_STRING)};

    definitions.put(Integer.toString(2), version2Definition);

    Column[] version1Definition = new Column[] { new Column("INVOICE_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("RELATED_JOB_ID", Column.TYPE_INT),
                                                 new Column("LABOUR_COST", Column.TYPE_DOUBLE),
                                                 new Column("TOTAL_PARTS_COST", Column.TYPE_DOUBLE),
                                                 new Column("TOTAL_TAX", Column.TYPE_DOUBLE)};

    definitions.put(Integer.toString(1), version1Definition);

    Column[] version0Definition = new Column[] { new Column("INVOICE_ID", Column.TYPE_INT, Column.PRIMARY_KEY),
                                                 new Column("RELATED_JOB_ID", Column.TYPE_INT),
                                                 new Column("LABOUR_COST", Column.TYPE_DOUBLE),
                                                 new Column("TAX_RATE", Column.TYPE_DOUBLE),
                                                 new Column("TOTAL_PARTS_COST", Column.TYPE_DOUBLE)};

    definitions.put(Integer.toString(0), version0Definition);
  }

  public static final ObjectType INVOICE_TABLE = new ObjectType("Invoice", definitions,
                                                                Invoice.class) {
    @Override
    public int getOptions(int version) {
      // Version 17 or lower gives 0, versions 18 and 19 give 1, and 20 or higher gives 2, matching
      // the keys in the definitions map.
      if (version <= 17) {
        return 0;
      }
      else if (version <= 19) {
        return 1;
      }
      else {
        return 2;
      }
    }
  };

  public Invoice() {
    super(INVOICE_TABLE);
  }

  /**
   * The second argument is stored in the RELATED_JOB_ID column.
   */
  public Invoice(int invoiceId, int workOrderId) {
    super(INVOICE_TABLE);
    setInt("INVOICE_ID", invoiceId);
    setInt("RELATED_JOB_ID", workOrderId);
  }

  public int getInvoiceId() {
    return getInt("INVOICE_ID");
  }
  
  /**
   * Input with no E after its first character comes back unchanged. Otherwise it keeps the digits
   * before the dot, then the fraction digits up to two places before the E, a dot, and those two
   * digits; the exponent digits are dropped. For "1.2345E3", dec is 1 and e is 6, giving "1",
   * "23", "." and "45", so "123.45". When the E sits at index 10, only the digit before the E
   * follows the dot, and a trailing "0" is added.
   */
  public String expandExponent(String theString)
  {
	  StringBuffer buff=new StringBuffer();
	  if(theString.indexOf("E")>0)
	  {
		  int dec=theString.indexOf(".");
		  buff.append(theString.substring(0,dec));
		  
		  int e=theString.indexOf("E");
		  if(theString.indexOf("E")==10)
		  {
			  buff.append(theString.substring(dec+1,e-1));
			  buff.append(".");
			  buff.append(theString.substring(e-1,e));
			  theString="0";
			  
		  }
		  else
		  {
		  buff.append(theString.substring(dec+1,e-2));
		  buff.append(".");
		  theString=theString.substring(e-2,e);
		  }
		  
		 
	  }
		  buff.append(theString);
	return buff.toString();
  }

  public int getRelatedJobId() {
    return getInt("RELATED_JOB_ID");
  }

  public double getTotalPartsCost() {
    return getDouble("TOTAL_PARTS_COST");
  }

  public double getLabourCost() {
    return getDouble("LABOUR_COST");
  }

  public double getTotalTax() {
    return getDouble("TOTAL_TAX");
  }

  public String getComments() {
    return getString("COMMENTS");
  }
  
  

  public double getTotal() {
    // Adds parts, labour and tax, then rounds half up to two places: 12.3449 becomes floor(1234.49
    // + 0.5) / 100, which is 12.34.
    double total=getDouble("TOTAL_PARTS_COST")+getDouble("LABOUR_COST")
		     + getDouble("TOTAL_TAX");
    //rounding 
    double rounded = Math.floor(total * 100 + 0.5) / 100;
	return rounded;
  }
  
 }

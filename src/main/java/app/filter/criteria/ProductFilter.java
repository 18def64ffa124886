/*
 * Builds one product-restricting clause of a report query together with the named parameters that
 * clause binds. Each instance pairs a FilterType with an untyped value. filterSql() turns the pair
 * into an " AND ..." fragment, and parameters() returns the NamedValue array whose names match
 * that fragment's placeholders. Some types write their value straight into the SQL text: ID lists,
 * type sets, active flags, the excisable list and stock polarity. For those types the parameter
 * carries an empty string. The value's runtime type must match the cast in the type's case, or a
 * ClassCastException follows.
 */
package app.filter.criteria;

import java.util.EnumSet;

import app.gastro.set.ProductType;
import app.param.NamedValue;
import app.param.ParamFactory;
import app.util.TextUtils;

public class ProductFilter implements ReportFilter
{
    /**
     * Operand of the filter. It is an Integer for ID types, a String for barcode, name and
     * active-list types, an EnumSet for type sets and a String[] for barcode ranges.
     */
    private final Object value;
    private final FilterType filterType;

    /**
     * Private, so instances come only from the static factories, which choose a value type to
     * match the FilterType.
     */
    private ProductFilter(FilterType filterType, Object value)
    {
        this.filterType = filterType;
        this.value = value;
    }

    /**
     * The pattern is bound unchanged to the LIKE placeholder, and no wildcards are added here.
     */
    public static ProductFilter barcodeLike(String barcodeLike)
    {
        return new ProductFilter(FilterType.PRODUCT_BARCODE_LIKE, barcodeLike);
    }

    /**
     * The int autoboxes to Integer, which the PRODUCT_ID cases cast back.
     */
    public static ReportFilter forProduct(int productId)
    {
        return new ProductFilter(FilterType.PRODUCT_ID, productId);
    }

    public static ProductFilter forProductGroup(int groupId)
    {
        return new ProductFilter(FilterType.PRODUCT_GROUP_ID, groupId);
    }

    /**
     * Builds the comma list of IsActive values to accept, inactive first. For example, (true,
     * true) gives "0,1", (true, false) gives "1", and (false, false) leaves an empty string.
     */
    public static ProductFilter isActiveIn(boolean activeMode, boolean inactiveMode)
    {
        StringBuilder strB = new StringBuilder();
        if (inactiveMode) {
            strB.append("0,");
        }
        if (activeMode) {
            strB.append("1,");
        }
        // The endsWith check keeps deleteCharAt from running on an empty builder when both flags
        // are false.
        if (strB.toString().endsWith(",")) {
            strB.deleteCharAt(strB.length() - 1);
        }

        return new ProductFilter(FilterType.PRODUCT_ISACTIVE_IN, strB.toString());
    }

    /**
     * The value is never read; the SQL drops products whose group has HiddenOnBiller = 1.
     */
    public static ProductFilter hiddenOnBiller()
    {
        return new ProductFilter(FilterType.PRODUCT_ISHIDDENONBILLER, "");
    }

    /**
     * The value is never read; the SQL keeps only products with HideOnPos = 0.
     */
    public static ProductFilter hiddenOnPos()
    {
        return new ProductFilter(FilterType.PRODUCT_ISHIDEONPOS, "");
    }

    public static ProductFilter nameLike(String namePattern)
    {
        return new ProductFilter(FilterType.PRODUCT_NAME_LIKE, namePattern);
    }


    /**
     * The set is stored as given and read only when filterSql() runs, so later changes to it
     * change the clause.
     */
    public static ProductFilter productTypeIn(EnumSet<ProductType> productTypes)
    {
        return new ProductFilter(FilterType.PRODUCT_TYPE_IN, productTypes);
    }

    /**
     * Returns one parameter per placeholder, or two for barcode ranges. Types whose value is
     * inlined into filterSql() return a single parameter with an empty value.
     */
    @Override
    public NamedValue[] parameters()
    {
        switch (this.filterType) {
            case PRODUCT_ID:
                return new NamedValue[]{
                    ParamFactory.integerParam("ProductId", ((Integer)value))
                };

            case PRODUCT_ID_IN:
                return new NamedValue[]{
                    ParamFactory.stringParam("ProductIdIn", "")
                };

            case PRODUCT_GROUP_ID:
                return new NamedValue[]{
                    ParamFactory.integerParam("GroupId", ((Integer)value))
                };

            case PRODUCT_GROUPID_IN:
                return new NamedValue[]{
                    ParamFactory.stringParam("GroupIdIn", "")
                };

            case PRODUCT_BARCODE:
                return new NamedValue[]{
                    ParamFactory.stringParam("Barcode", ((String)value))
                };

            case PRODUCT_BARCODE_LIKE:
                return new NamedValue[]{
                    ParamFactory.stringParam("BarcodeLike", ((String)value))
                };

            // The value must be a String array of two elements, start then end, each converted to
            // an int bound.
            case PRODUCT_BARCODE_BETWEEN:
                return new NamedValue[]{
                    ParamFactory.intParam("StartBarcode", TextUtils.toInt(((String[]) value)[0], 0)),
                    ParamFactory.intParam("EndBarcode", TextUtils.toInt(((String[]) value)[1], 0))
                };

            case PRODUCT_NAME_LIKE:
                return new NamedValue[]{
                    ParamFactory.stringParam("Name", ((String)value))
                };

            case PRODUCT_NAME_EQUALS:
                return new NamedValue[]{
                    ParamFactory.stringParam("NameEquals", ((String)value))
                };

            case PRODUCT_TYPE_IN:
                return new NamedValue[]{
                    ParamFactory.stringParam("ProductTypeIn", "")
                };

            case PRODUCT_TYPE_NOT_IN:
                return new NamedValue[]{
                    ParamFactory.stringParam("ProductTypeNotIn", "")
                };

            case PRODUCT_UNITNAMEID_IN:
                return new NamedValue[]{
                    ParamFactory.stringParam("ProductUnitNameIdIn", "")
                };

            case PRODUCT_ISACTIVE_IN:
                return new NamedValue[]{
                    ParamFactory.stringParam("IsActiveIn", "")
                };

            case PRODUCT_IS_FAVORITE:
                return new NamedValue[]{
                    ParamFactory.stringParam("Favorite", "")
            };

            case PRODUCT_ISHIDDENONPANELS:
                return new NamedValue[]{
                    ParamFactory.stringParam("HiddenOnPanels", "")
                };

            case PRODUCT_ISHIDDENONBILLER:
                return new NamedValue[]{
                    ParamFactory.stringParam("HiddenOnBiller", "")
                };

            case PRODUCT_ISHIDEONPOS:
                return new NamedValue[]{
                    ParamFactory.stringParam("HideOnPos", "")
                };

            case PRODUCT_EXTERNAL_ID:
                return new NamedValue[]{
                    ParamFactory.stringParam("ExternalId", ((String)value))
                };

            case PRODUCT_IS_EXISABLE:
                return new NamedValue[]{
                        ParamFactory.stringParam("IsExisableIn", "")
                };

            case PRODUCT_PACKAGE_ID:
                return new NamedValue[]{
                        ParamFactory.stringParam("PackageId", ((String)value))
                };

            case PRODUCT_STOCKAMOUNT_POLARITY:
                return new NamedValue[]{
                        ParamFactory.stringParam("StockAmount", "")
                };

        }

        // Reached only for filter types without a case above.
        return null;
    }

    @Override
    public FilterType getType()
    {
        return this.filterType;
    }

    /**
     * Every fragment starts with " AND " so it can be appended after an existing WHERE condition.
     */
    @Override
    public String filterSql()
    {
        switch (this.filterType) {
            case PRODUCT_ID:
                return " AND ProductId=:ProductId";

            case PRODUCT_ID_IN:
                // The value must be an int[], joined into the text, so {3, 7} gives " AND
                // ProductId IN (3,7)".
                return " AND ProductId IN (" + TextUtils.join(",", ((int[])value)) + ")";

            case PRODUCT_GROUP_ID:
                return " AND GroupId=:GroupId";

            case PRODUCT_GROUPID_IN:
                return " AND GroupId IN(" + TextUtils.join(",", ((int[])value)) + ")";

            case PRODUCT_BARCODE:
                return " AND ProductId IN (SELECT ProductId FROM Barcode WHERE Code = :Barcode)";

            case PRODUCT_BARCODE_LIKE:
                return " AND ProductId IN (SELECT ProductId FROM Barcode WHERE Code LIKE :BarcodeLike)";

            case PRODUCT_BARCODE_BETWEEN:
                // bounds are bound as the StartBarcode/EndBarcode parameters
                return " AND CAST(Barcode_DefaultBarcode AS int) BETWEEN :StartBarcode AND :EndBarcode";

            case PRODUCT_UNITNAMEID_IN:
                return " AND UnitNameId IN(" + TextUtils.join(",", ((int[])value)) + ")";

            // Codes come from getCode(), and EnumSet iterates in declaration order, so {v04_FUEL,
            // v00_ARTICLE} gives "IN(0,4)". v99_Other adds the last unknown code (or 99) passed to
            // ProductType.fromCode.
            case PRODUCT_TYPE_IN: {
                // The value must be the EnumSet stored by productTypeIn.
                EnumSet<ProductType> v = (EnumSet<ProductType>) this.value;
                StringBuilder strB = new StringBuilder();
                for (ProductType productType : v) {
                    strB.append(productType.getCode()); strB.append(',');
                }
                // Drops the comma left after the last code. An empty set gives "IN()".
                if (strB.toString().endsWith(",")) {
                    strB.deleteCharAt(strB.length()-1);
                }
                return " AND ProductType IN(" + strB.toString() + ")";
            }

            // Builds the same code list as PRODUCT_TYPE_IN, in the same order, but excludes those
            // types.
            case PRODUCT_TYPE_NOT_IN: {
                EnumSet<ProductType> v = (EnumSet<ProductType>) this.value;
                StringBuilder strB = new StringBuilder();
                for (ProductType productType : v) {
                    strB.append(productType.getCode()); strB.append(',');
                }
                if (strB.toString().endsWith(",")) {
                    strB.deleteCharAt(strB.length()-1);
                }
                return " AND ProductType NOT IN(" + strB.toString() + ")";
            }

            case PRODUCT_ISACTIVE_IN:
                // Inlines the list built by isActiveIn, for example "IN(0,1)".
                return " AND Product.IsActive IN(" + (String)value + ")";

            case PRODUCT_NAME_LIKE:
                return " AND Name LIKE :Name";

            case PRODUCT_NAME_EQUALS:
                return " AND Name = :NameEquals";

            case PRODUCT_IS_FAVORITE:
                // Any non-zero Favorite value counts as a favourite.
                return " AND Product.Favorite <> 0";

            case PRODUCT_ISHIDDENONPANELS:
                // Drops products whose group is marked hidden; products with no matching group row
                // stay in.
                return " AND NOT EXISTS" +
                        "(SELECT * FROM ProductGroup WHERE HiddenOnPanels = 1 AND GroupId = Product.GroupId)";

            case PRODUCT_ISHIDDENONBILLER:
                return " AND NOT EXISTS" +
                        "(SELECT * FROM ProductGroup WHERE HiddenOnBiller = 1 AND GroupId = Product.GroupId)";

            case PRODUCT_ISHIDEONPOS:
                return " AND Product.HideOnPos = 0";

            case PRODUCT_EXTERNAL_ID:
                return " AND Product.ExternalId=:ExternalId";

            case PRODUCT_IS_EXISABLE:
                // The value must be a String list that is inlined as is.
                return " AND Product.IsExisable IN(" + (String)value + ")";

            case PRODUCT_PACKAGE_ID:
                return " AND Product.PackageId=:PackageId";

            case PRODUCT_STOCKAMOUNT_POLARITY:
                // Only the sign of the Integer value matters: 5 gives "> 0", 0 gives "= 0" and -3
                // gives "< 0".
                return " AND Product.StockAmount " + ((((Integer) this.value) > 0) ? "> 0" : ((((Integer) this.value) == 0) ? "= 0" : "< 0"));

        }

        // An empty fragment leaves the query unchanged when appended.
        return "";
    }

    @Override
    public Object getValue()
    {
        return value;
    }
}

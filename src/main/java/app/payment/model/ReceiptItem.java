/*
 * Represents one typed line attached to a receipt item and converts it to storage records. Items
 * come either from the caller with an ItemType or from a stored row. For a stored row the raw Type
 * code is kept, so toRecords writes back the exact number even when ItemType resolves it to
 * Unknown. toRecords splits the text with TextUtils.splitIntoChunks at length 40 and emits one
 * record per piece, with Ordinal set to the piece index rather than the ordinal field. setIds lets
 * a caller rebind the item to other ids before writing.
 */
package app.payment.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.TextUtils;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

/**
 * Obiekt reprezentuje pojedynczy wiersz określonego typu na paragonie.
 */
public class ReceiptItem implements Cloneable {

    public enum ItemType{
        it00_Petrol (0),
        it01_Description (1),
        it02_SerialNumber (2),
        it03_PowiazaniePoz (3),
        it04_ParentUUID (4),
        it05_ExtRecItemInfo (5),
        it06_GastroComments (6),
        it07_ModifiedForKitchen (7),
        it08_StornoTypeForKitchen (8),
        it09_UUID (9),
        it10_SentToKitchen (10),
        it11_ParentReceiptItemId (11),
        it12_Lot (12),
        it13_Comment1 (13),
        it14_Comment2 (14),
        it15_BaseItemExtId (15),
        it16_ItemRelatedInfo (16),
        it17_ItemOrderForKitchen (17),
        it18_CommentsToItem (18),
        it19_ItemRelatedInfoExt (19),
        it20_ItemChangedPriceRetail (20),
        it21_SkladnikZestawuProduktUUID (21),
        it22_LinkItemToOrderFromCustomerItem (22),
        it23_StockQuantity (23),
        it24_DiscountName (24),
        it25_RealQuantity (25),
        it26_QuantityOfBulkPack (26),
        it27_GroupGTU (27),
        it28_WagaDodatkowa (28),
        it29_ItemBlockSendToKitchen (29),
        it30_PaybackPointsToPosition (30),
        it31_InputMethod (31),
        it32_zntpKodCN (32),
        it33_zntpPKWiU(33),
        it34_zntpJmNazwa(34),
        it35_NazwaTowaru(35),
        it36_ItemPositionRad3(36),
        it37_ItemKitchenTime(37),
        it45_OutgoingLotNumber (45),
        it49_Location (49),
        Unknown(9999),
        it10000_LotHeader (10000),
        it10001_LotDescription1 (10001),
        it10002_LotDescription2 (10002),
        it10003_LotDescription3 (10003),
        it10004_LotDescription4 (10004),
        it10005_LotNumber (10005),
        it19999_LotEnd (19999),
        ;

        private int code = 0;

        /**
         * Shared by every holder of Unknown: it is -1 until fromCode meets an unmatched code, and
         * then holds the latest such code.
         */
        private int fallbackCode = -1;

        private ItemType(int code){

            this.code = code;
            this.fallbackCode = -1;
        }

        public int getCode() {
            // For example, fromCode(50) returns Unknown and getCode() then gives 50, while a
            // declared constant such as it12_Lot always gives 12.
            return this == ItemType.Unknown ? fallbackCode : code;
        }

        /**
         * Constants are scanned in declaration order and their codes are unique, so placing
         * Unknown between it49_Location and the 10000 range does not affect lookups.
         */
        static ItemType fromCode(int descCode) {
            for (ItemType type : ItemType.values()) {
                if (type.code == descCode) {
                    return type;
                }
            }
            ItemType.Unknown.fallbackCode = descCode;
            return ItemType.Unknown;
        }
    }
    /**
     * ReceiptItemId
     */
    private int receiptItemId;

    /**
     * Typ wpisu na paragonie. Zawiera wartości
     * zdefiniowane w enumie {@link ItemType ItemType}.
     */
    public final ItemType itemType;

    /**
     * Type code as read from the database, or null for items built from an ItemType.
     */
    private Integer rawTypeCode;

    /**
     * Okresla kolejnosc linijek o takim samym opisie.
     */
    public final int ordinal;

    /**
     * Treść, którą konkretny typ wpisu uwzględnia na paragonie.
     */
    public String itemIndex;

    /**
     * Id stanowiska i paragonu
     */
    private int posId,  receiptId;

    /**
     * Konstruktor
     */
    public ReceiptItem(int posId, int receiptId, int receiptItemId, ItemType itemType, int ordinal, String itemIndex) {

        this.posId = posId;
        this.receiptId = receiptId;
        this.receiptItemId = receiptItemId;

        this.itemType = itemType;
        this.ordinal = ordinal;
        this.itemIndex = itemIndex;

    }

    public ReceiptItem(int posId, int receiptId, int receiptItemId, UdrStruct r) {
        this.posId = posId;
        this.receiptId = receiptId;
        this.receiptItemId = receiptItemId;
        // Kept as read so toRecords can write it even when the code maps to Unknown and the shared
        // fallback has since changed.
        this.rawTypeCode = r.getInt("Type");
        this.itemType = ItemType.fromCode(this.rawTypeCode);
        this.ordinal = r.getInt("Ordinal");
        // Stored text passes through TextUtils.normalize, whereas the first constructor takes
        // itemIndex exactly as given.
        this.itemIndex = TextUtils.normalize(r.getString("ItemIndex"));
    }

    public static HashMap<String, UdrStruct.UdrType> columnTypes() {

        HashMap<String,UdrStruct.UdrType> map = new HashMap<>();

        map.put("ReceiptItemId", UdrStruct.UdrType.INTEGER);
        map.put("Type", UdrStruct.UdrType.INTEGER);
        map.put("Ordinal", UdrStruct.UdrType.INTEGER);
        map.put("ItemIndex", UdrStruct.UdrType.STRING);

        return map;
    }

    public void appendIndex(String idxPostfix){
        // If itemIndex is null, Java string concatenation yields the text null followed by the
        // postfix.
        this.itemIndex = this.itemIndex + idxPostfix;
    }

    @Override
    public ReceiptItem clone() throws CloneNotSupportedException {
        // Every field is a primitive or an immutable value, so the shallow copy from Object.clone
        // changes independently of the original.
        ReceiptItem clone = (ReceiptItem)super.clone();
        return clone;
    }

    public int getReceiptItemId(){
        return this.receiptItemId;
    }

    public void setIds(int posId, int receiptId , int receiptItemId) {
        this.posId = posId;
        this.receiptId = receiptId;
        this.receiptItemId = receiptItemId;
    }

    /**
     * Dzieli treść na fragmenty po 40 znaków; każdy fragment to osobny rekord.
     */
    public List<UdrStruct> toRecords() {
        ArrayList<UdrStruct> records = new ArrayList<>();

        // Only it06_GastroComments text goes through TextUtils.adjustToLength with 40 first, the
        // same length used for splitting.
        String[] itemIdx = TextUtils.splitIntoChunks(
                itemType== ItemType.it06_GastroComments ?
                        TextUtils.adjustToLength( this.itemIndex, 40) : this.itemIndex, 40) ;

        for (int i = 0; i < itemIdx.length; i++) {
            DataRecordBuilder builder = new DataRecordBuilder();
            builder.setInt("PosId", this.posId);
            builder.setInt("ReceiptId", this.receiptId);
            builder.setInt("ReceiptItemId", this.receiptItemId);
            // rawTypeCode is null for items built with an ItemType, which then write that type's
            // code.
            builder.setInt("Type", this.rawTypeCode != null ? this.rawTypeCode : this.itemType.getCode());
            // The record ordinal is the chunk index, so three chunks get 0, 1 and 2 whatever the
            // ordinal field holds.
            builder.setInt("Ordinal", i);
            builder.setString("ItemIndex", itemIdx[i]);
            records.add(builder);
        }

        return records;
    }
}

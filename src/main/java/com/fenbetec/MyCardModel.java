/*
 * Holds the fields recognized on a scanned card as an ordered list of typed items, plus an
 * optional card image, and turns them into other forms. getAddresses groups the address-related
 * items by their block number. toVCF writes vCard 2.1 text from the item types it knows. getString
 * and setString flatten the list into one delimited string and rebuild it. All of these read or
 * replace the shared items list, so changes made through the list returned by getItems are seen by
 * every later call.
 */
package com.fenbetec;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCardModel {
    /**
     * This is the live list that getItems returns and setItems replaces wholesale. Its order is
     * the order used in the vCard, in the serialized string and inside each address group.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Stays null until setCardImage is called; no other method in this class reads it.
     */
    private Bitmap cardImage = null;

    /**
     * One recognized field: its type, its text and a block number that groups related fields. The
     * class is non-static, so each Item is created through a MyCardModel instance, as setString
     * does.
     */
    public class Item {
        /**
         * Type of the item.
         */
        private ScanItem.Type type;

        /**
         * Item data.
         */
        private String data;

        /**
         * Grouping key, defaulting to 0, so items never given a block all land in group 0 in
         * getAddresses. It is also the third field of each serialized entry.
         */
        private int block = 0;

        Item(ScanItem.Type type, String data) {
            this.type = type;
            this.data = data;
        }

        /**
         * Raw integer form of the type; getString writes it and setString turns it back with
         * ScanItem.Type.fromInt.
         */
        int getTypeInt() {
            return type.getRawType();
        }

        public ScanItem.Type getType() {
            return type;
        }

        public void setType(ScanItem.Type type) {
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public int getBlock() {
            return block;
        }

        public void setBlock(int block) {
            this.block = block;
        }
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    Bitmap getCardImage() {
        return cardImage;
    }

    void setCardImage(Bitmap image) {
        cardImage = image;
    }

    /**
     * Keeps only the sixteen address-related types (address, city, state, country and zip in
     * plain, home and work forms, plus the US state code) and buckets them by block. Each list
     * keeps the items' order. Example: an address and a city in block 1 and a zip in block 2 give
     * {1: [address, city], 2: [zip]}. Returns an empty map when no item matches.
     */
    public HashMap<Integer,ArrayList<Item>> getAddresses() {
        HashMap<Integer, ArrayList<Item>> addresses = new HashMap<Integer,ArrayList<Item>>();

        for (Item it: items) {
            ScanItem.Type type = it.getType();
            if (type == ScanItem.Type.OCRElementTypeAddress ||
                    type == ScanItem.Type.OCRElementTypeCity ||
                    type == ScanItem.Type.OCRElementTypeState ||
                    type == ScanItem.Type.OCRElementTypeCountry ||
                    type == ScanItem.Type.OCRElementTypeZipCode ||
                    type == ScanItem.Type.OCRElementTypeStateCodeUS ||
                    type == ScanItem.Type.OCRElementTypeAddressHome ||
                    type == ScanItem.Type.OCRElementTypeCityHome ||
                    type == ScanItem.Type.OCRElementTypeStateHome ||
                    type == ScanItem.Type.OCRElementTypeCountryHome ||
                    type == ScanItem.Type.OCRElementTypeZipCodeHome ||
                    type == ScanItem.Type.OCRElementTypeAddressWork ||
                    type == ScanItem.Type.OCRElementTypeCityWork ||
                    type == ScanItem.Type.OCRElementTypeStateWork ||
                    type == ScanItem.Type.OCRElementTypeCountryWork ||
                    type == ScanItem.Type.OCRElementTypeZipCodeWork
                    ) {
                // The first item seen for a block creates its list; later items with that block
                // are appended to it.
                int b = it.getBlock();
                if (addresses.containsKey(b)) {
                    ArrayList<Item> adrs = addresses.get(b);
                    adrs.add(it);
                } else {
                    ArrayList<Item> adrs = new ArrayList<Item>();
                    adrs.add(it);
                    addresses.put(b,adrs);
                }
            }
        }

        return addresses;
    }

    /**
     * Writes one line per item whose type appears in the switch, between the BEGIN/VERSION header
     * and the END line. City, state, zip and every other type fall to default and produce nothing.
     * An empty item list still gives the header and END lines. Data is appended as it stands, with
     * CHARSET=utf-8 on each property.
     */
    String toVCF() {
        StringBuilder vCard = new StringBuilder();
        vCard.append("BEGIN:VCARD\nVERSION:2.1\n");
        for (Item it: items) {
            ScanItem.Type type = it.getType();
            switch (type) {
                case OCRElementTypeFirstNameLastName:
                    vCard.append("FN;CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypeTitle:
                    vCard.append("TITLE;CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypeCompany:
                    vCard.append("ORG;CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypePhoneCell:
                    vCard.append("TEL;CELL;VOICE").append(";CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypePhoneWork:
                    vCard.append("TEL;WORK;VOICE").append(";CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypePhoneHome:
                    vCard.append("TEL;HOME;VOICE").append(";CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypePhoneFax:
                    vCard.append("TEL;HOME;FAX").append(";CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                case OCRElementTypePhoneOther:
                    vCard.append("TEL;VOICE").append(";CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                // All three e-mail types map to the same EMAIL;PREF;INTERNET line, so their home
                // or work distinction is not kept.
                case OCRElementTypeEmailAddress:
                case OCRElementTypeEmailHome:
                case OCRElementTypeEmailWork:
                    vCard.append("EMAIL;PREF;INTERNET").append(";CHARSET=utf-8:").append(it.getData()).append("\n");
                    break;
                // Only the plain address type is written, always tagged WORK; the home and work
                // address types are not written here.
                case OCRElementTypeAddress:
                    vCard.append("ADR;WORK").append(";CHARSET=utf-8:").append(it.getData()).append("\n"); // $$$ get all address related fields: country, zip,...
                    break;
                default:
                    break;
            }
        }
        vCard.append("END:VCARD\n");
        return vCard.toString();
    }

    /**
     * Entries are type:::data:::block, joined by '~' with no separator before the first. Example:
     * items with raw types 3 and 7 give '3:::Acme:::0~7:::555-1234:::1'. An empty list gives an
     * empty string. Data that contains '~' or ':::' is split differently when setString reads it
     * back.
     */
    public String getString() {
        String str = "";
        for ( Item it:items) {
            if (!CommonUtils.isEmpty(str)) {
                str += "~" + it.getTypeInt() + ":::" + it.getData() + ":::" + it.getBlock();
            }
            else {
                str += it.getTypeInt() + ":::" + it.getData() + ":::" + it.getBlock();
            }
        }
        return str;
    }

    /**
     * Empty input leaves items untouched; otherwise items is cleared and rebuilt from each
     * '~'-separated entry. Some entries throw inside the try: those whose type or block is not an
     * int, or that have fewer than three ':::' parts. Such an entry is logged and skipped while
     * the other entries still load.
     */
    public void setString(String str) {
        if (!CommonUtils.isEmpty(str)) {
            items.clear();
            String vals[] = str.split("~");
            if (vals != null && vals.length > 0) {
                for (String val: vals) {
                    String item[] = val.split(":::");
                    if (item != null && item.length > 0) {
                        String type = item[0];
                        try {
                            ScanItem.Type tt = ScanItem.Type.fromInt(Integer.parseInt(type));
                            Item it = new Item(tt,item[1]);
                            // The block is set after construction because the constructor takes
                            // only type and data.
                            it.setBlock(Integer.parseInt(item[2]));
                            items.add(it);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}

/*
 * One recognised field of a card. Its type is held as a Type, but every constructor takes it as a
 * raw number and turns it into a Type with fromInt, so a stored number outside the table reads
 * back as OCRElementTypeUnknown. The short constructors take only text and type: the item is
 * user-validated, has confidence 1.0, no rectangles and id 0. The long constructors take every
 * stored value. Rectangles come either as a list or as the text that serializeRects writes and
 * deserializeRects parses back.
 */
package com.fenbetec;

import java.util.ArrayList;
import java.util.List;

/**
 * One recognised field of a card side: its text, its type, where it was found and whether the user
 * confirmed it. The raw type number is what the store and WebSync keep.
 */
public class ScanItem {

	/**
	 * Raw numbers run from 0 to 40 and each is used once, so fromInt(t.getRawType()) returns t for
	 * every constant. Several types share a label; for example, all four state types use
	 * R.string.state.
	 */
	public enum Type {
		OCRElementTypeUnknown(0, null),
		OCRElementTypeFirstNameLastName(1, R.string.name),
		OCRElementTypeLastNameFirstName(2, R.string.name),
		OCRElementTypeFirstName(3, R.string.firstname),
		OCRElementTypeLastName(4, R.string.lastname),
		OCRElementTypeCompany(5, R.string.company),
		OCRElementTypeDepartment(6, R.string.department),
		OCRElementTypeTitle(7, R.string.title),
		OCRElementTypePhoneNumber(8, R.string.phone),
		OCRElementTypePhoneCell(9, R.string.cellphone),
		OCRElementTypePhoneWork(10, R.string.workphone),
		OCRElementTypePhoneHome(11, R.string.homephone),
		OCRElementTypePhoneFax(12, R.string.fax),
		OCRElementTypePhoneOther(13, R.string.otherphone),
		OCRElementTypeEmailAddress(14, R.string.email),
		OCRElementTypeEmailWork(15, R.string.emailwork),
		OCRElementTypeEmailHome(16, R.string.emailhome),
		OCRElementTypeURL(17, R.string.url),
		OCRElementTypeSkype(18, R.string.skype),
		OCRElementTypeTwitter(19, R.string.twitter),
		OCRElementTypeLinkedin(20, R.string.linkedin),
		OCRElementTypeAddress(21, R.string.address),
		OCRElementTypeCity(22, R.string.city),
		OCRElementTypeState(23, R.string.state),
		OCRElementTypeStateCodeUS(24, R.string.state),
		OCRElementTypeZipCode(25, R.string.zip),
		OCRElementTypeCountry(26, R.string.country),
		OCRElementTypeCountryCodeString(27, null),
		OCRElementTypeAddressWork(28, R.string.address),
		OCRElementTypeCityWork(29, R.string.city),
		OCRElementTypeStateWork(30, R.string.state),
		OCRElementTypeZipCodeWork(31, R.string.zip),
		OCRElementTypeCountryWork(32, R.string.country),
		OCRElementTypeAddressHome(33, R.string.address),
		OCRElementTypeCityHome(34, R.string.city),
		OCRElementTypeStateHome(35, R.string.state),
		OCRElementTypeZipCodeHome(36, R.string.zip),
		OCRElementTypeCountryHome(37, R.string.country),
		OCRElementTypeAddressLine1(38, R.string.address),
		OCRElementTypeZip(39, R.string.zip),
		OCRElementTypeAddedToNotes(40, R.string.notes);

		private final int rawType;
		/**
		 * Null only for OCRElementTypeUnknown and OCRElementTypeCountryCodeString.
		 */
		private final Integer stringId;

		Type(int rawType, Integer stringId) {
			this.rawType = rawType;
			this.stringId = stringId;
		}

		public int getRawType() {
			return rawType;
		}

		/** The label's string resource, or null for types that have no label of their own. */
		public Integer getStringId() {
			return stringId;
		}

		public boolean isUrl() {
			return this == OCRElementTypeURL;
		}

		/** Unknown raw numbers read as OCRElementTypeUnknown. */
		public static Type fromInt(int rawType) {
			// Linear scan over the 41 constants. An unlisted number such as 99 or -1 falls through
			// to OCRElementTypeUnknown.
			for (Type t : values()) {
				if (t.rawType == rawType)
					return t;
			}
			return OCRElementTypeUnknown;
		}

		/** The types a user may pick for an item: every type with a label of its own. */
		public static Type[] visibleValues() {
			List<Type> result = new ArrayList<Type>();
			for (Type t : values()) {
				// Leaves out the two types without a label and five more that have one, so 34 of
				// the 41 types remain, in declaration order.
				if (t.stringId != null && t != OCRElementTypeFirstName && t != OCRElementTypeLastName
						&& t != OCRElementTypeAddressLine1 && t != OCRElementTypeZip && t != OCRElementTypeAddedToNotes)
					result.add(t);
			}
			return result.toArray(new Type[result.size()]);
		}
	}

	private long id;
	private String data;
	private String customLabel;
	private Type type;
	private List<Rect> rects;
	private boolean userValidated;
	private float confidence;
	private int block;
	private int line;
	private int column;
	private int position;

	public ScanItem(String data, Type type) {
		this(data, type, 0);
	}

	public ScanItem(String data, Type type, int block) {
		// The type goes to its raw number and back through fromInt, which yields the same
		// constant. Line, column, position and id are all 0.
		this(data, null, type.getRawType(), new ArrayList<Rect>(), true, 1.0f, block, 0, 0, 0, 0);
	}

	public ScanItem(String data, String customLabel, int rawType, List<Rect> rects, boolean userValidated,
			float confidence, int block, int line, int column, int position, long id) {
		this.data = data;
		this.customLabel = customLabel;
		this.type = Type.fromInt(rawType);
		// A null list becomes an empty one. A given list is kept as is, not copied, so the
		// caller's later changes to it show through getRects.
		this.rects = rects != null ? rects : new ArrayList<Rect>();
		this.userValidated = userValidated;
		this.confidence = confidence;
		this.block = block;
		this.line = line;
		this.column = column;
		this.position = position;
		this.id = id;
	}

	/** Rectangles given in their text form (see serializeRects). */
	public ScanItem(String data, String customLabel, int rawType, String rects, boolean userValidated,
			float confidence, int block, int line, int column, int position, long id) {
		this(data, customLabel, rawType, deserializeRects(rects), userValidated, confidence, block, line, column,
				position, id);
	}

	/** One rectangle a line, "x y width height". */
	public static String serializeRects(List<Rect> rects) {
		StringBuilder sb = new StringBuilder();
		if (rects != null) {
			// Example: rectangles (10,20,30,40) and (1,2,3,4) give "10 20 30 40\n1 2 3 4\n". A
			// null or empty list gives the empty string.
			for (Rect r : rects)
				sb.append(r.x).append(' ').append(r.y).append(' ').append(r.width).append(' ').append(r.height).append('\n');
		}
		return sb.toString();
	}

	/** Reads serializeRects' text back; lines that are not four numbers are skipped. */
	public static List<Rect> deserializeRects(String text) {
		List<Rect> rects = new ArrayList<Rect>();
		if (text == null)
			return rects;
		for (String line : text.split("\n")) {
			// Trimming lets leading and trailing spaces pass. The final newline that
			// serializeRects writes adds no empty line, because split drops trailing empty
			// strings. An empty text splits into one empty part, which fails the length check.
			String[] p = line.trim().split("\\s+");
			if (p.length != 4)
				continue;
			try {
				// A line such as "1 2 x 4" throws here and is dropped, while the rectangles on the
				// lines around it are kept.
				rects.add(new Rect(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
						Integer.parseInt(p[3])));
			} catch (NumberFormatException e) {
				// not a rectangle
			}
		}
		return rects;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCustomLabel() {
		return customLabel;
	}

	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getRawType() {
		// Derived from type on each call, so it follows setType.
		return type.getRawType();
	}

	public List<Rect> getRects() {
		return rects;
	}

	public boolean isUserValidated() {
		return userValidated;
	}

	public float getConfidence() {
		return confidence;
	}

	public int getBlock() {
		return block;
	}

	public void setBlock(int block) {
		this.block = block;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		// The enum constant's name, then the text, e.g. "OCRElementTypeCompany: Acme".
		return type + ": " + data;
	}
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextResources {

	public int screenWidth = canvas.getScreenWidth();
	public int screenHeight = canvas.getScreenHeight();
	public int screenCenteredX = (screenWidth >> 1);
	public int screenCenteredY = (screenHeight >> 1);

	public void resume() {
	}

	public void keyPressed(int p_Key) {
	}

	public void update() {
	}

	public void onShow() {
	}

	public void paint(Graphics p_G) {
	}

	/**
	 * Splits a text into lines that fit the given width.
	 */
	public static String[] wrapText(String p_String, int p_WrapWidth, Font p_Font) {
		if ((p_String == null) || p_String.equals("")) {
			String[] l_TextArray = new String[1];
			l_TextArray[0] = "";
			return l_TextArray;
		}
		Vector l_SymVector = new Vector();
		int l_Pivot = 0;
		String l_Line = null;
		int l_NL = -1;
		int l_SpaceIndex;
		int l_StrLen = p_String.length();
		do {
			l_SpaceIndex = l_Pivot;
			l_NL = p_String.indexOf('\n', l_Pivot);
			do {
				int l_PrevIndex = l_SpaceIndex;
				String l_PrevLine = l_Line;
				l_SpaceIndex = findBreak(p_String, l_SpaceIndex);
				if (l_NL > -1 && l_NL < l_SpaceIndex) {
					l_SpaceIndex = l_NL;
				}
				l_Line = p_String.substring(l_Pivot, l_SpaceIndex).trim();
				if (p_Font.stringWidth(l_Line) > p_WrapWidth) {
					if (l_PrevIndex == l_Pivot) {
						// A single word is too wide: cut it
						for (int i = l_Line.length() - 1; i > 0; i--) {
							String l_CmpLine = l_Line.substring(0, i);
							if (p_Font.stringWidth(l_CmpLine) <= p_WrapWidth) {
								l_Line = l_CmpLine;
								l_SpaceIndex = l_PrevIndex + i;
								break;
							}
						}
						break;
					} else {
						l_SpaceIndex = l_PrevIndex;
						l_Line = l_PrevLine;
						break;
					}
				}
				if (l_SpaceIndex == l_NL) {
					l_SpaceIndex++;
					break;
				}
			} while (l_SpaceIndex < l_StrLen);

			l_SymVector.addElement(l_Line);
			l_Pivot = l_SpaceIndex;
		} while (l_SpaceIndex < l_StrLen);

		String[] l_TextArray = new String[l_SymVector.size()];
		l_SymVector.copyInto(l_TextArray);
		return l_TextArray;
	}

	private final static int findBreak(String strng, int i) {
		if (isWideChar(strng.charAt(i)))
			return i + 1;
		int j;
		while ((j = strng.indexOf(' ', i)) == 0)
			i++;
		if (j == -1)
			j = strng.length();
		else
			j++;
		for (int k = i + 1; k < j; k++)
			if (isWideChar(strng.charAt(k)))
				return k;
		return j;
	}

	private final static boolean isWideChar(int i) {
		if (i < 11904 || i >= 44032 && i < 63744 || i >= 64256 && i < 65280
				|| i >= 65504)
			return false;
		else
			return true;
	}

	/**
	 * @param p_Resource
	 *            Resource holding the string table.
	 */
	public static int loadStrings(String p_Resource) throws IOException {
		InputStream is = "".getClass().getResourceAsStream(p_Resource);
		DataInputStream dis = new DataInputStream(is);
		int l_Size = dis.readInt();
		strings = new String[l_Size];
		for (int i = 0, n = strings.length; i < n; i++) {
			strings[i] = dis.readUTF();
		}
		dis.close();
		l_Size = strings.length;
		return l_Size;
	}

	public static String getString(int index) {
		return getFormattedString(index, false);
	}

	public static String getFormattedString(int index, boolean replaceKeys) {
		// Prevent from getting non-existing strings
		if (index >= strings.length) {
			return "?: " + index;
		}
		String str = strings[index];
		if (replaceKeys) { // Replace button names
			str = replaceToken(str, "%K5", formatSingle(40, GameMIDlet.instance.getKeyName(16)), true);
			str = replaceToken(str, "%K0", GameMIDlet.instance.getKeyName(32), true);
			str = replaceToken(str, "%K7", GameMIDlet.instance.getKeyName(256), true);
			str = replaceToken(str, "%K9", GameMIDlet.instance.getKeyName(512), true);
			if (str.indexOf("%KM") != -1) {
				StringBuffer btnbuffer = new StringBuffer();
				String u[] = { GameMIDlet.instance.getKeyName(1), GameMIDlet.instance.getKeyName(2),
						GameMIDlet.instance.getKeyName(4), GameMIDlet.instance.getKeyName(8)
				};
				btnbuffer.append(formatString(37, u));	
				if (btnbuffer.length() > 0) {
					btnbuffer.append('/');
				}		
				btnbuffer.append(getFormattedString(38, false));
				if (btnbuffer.length() > 0) {
					btnbuffer.append('/');
				}		
				btnbuffer.append(getFormattedString(39, false));
				str = replaceToken(str, "%KM", btnbuffer.toString(), true);

			}
		}
		return str;
	}

	public static String formatString(int index, String[] U) {
		String text = getFormattedString(index, false);
		for (int i = 0; i < U.length; i++) {
			text = replaceToken(text, "%U", U[i], false);
		}
		return text;
	}

	public static String formatSingle(int index, String U) {
		return replaceToken(getFormattedString(index, false), "%U", U, false);
	}

	private static String replaceToken(String p_Original, String p_Token,
			String p_Replacement, boolean p_MultiMatch) {
		String l_NewString = p_Original;
		int pos = 0;

		while ((pos = l_NewString.indexOf(p_Token)) != -1) {
			l_NewString = new StringBuffer(l_NewString.substring(0, pos))
					.append(p_Replacement)
					.append(l_NewString.substring(pos + p_Token.length()))
					.toString();
			if (!p_MultiMatch) {
				break;
			}
		}
		return l_NewString;
	}

	/**
	 * Builds the fixed-point sine table (1024 = 1.0), one entry per degree.
	 */
	public static void initSinTable() {
		half = degrees >> 1;
		quarterTurn = half >> 1;
		sinTable = new short[degrees];

		short max = (short) (degrees * 10000 / 2 / 31415);
		int s = 256 * max * 4;
		int r1 = 0;
		for (int i = 0; i < degrees; i++) {
			short r = (short) (r1 / max);
			sinTable[i] = r;
			s -= r;
			r1 += s / max;
		}
		sinTable[half] = 0;
		sinTable[270] = -1024;
	}

	public static short sin(int alpha) {
		int angle = (alpha % degrees + degrees) % degrees;
		return sinTable[angle];
	}

	public static short cos(int alpha) {
		int angle = ((alpha + quarterTurn) % degrees + degrees) % degrees;
		return sinTable[angle];
	}

	static public MainCanvas canvas;
	static public String[] strings;
	private static short[] sinTable = null;

	private static int degrees = 360;
	private static int half = 0;
	private static int quarterTurn = 0;
}

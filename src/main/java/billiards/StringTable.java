/*
 * Holds the game's text in two parallel arrays, English and Chinese, and exposes the active one
 * through strings, which callers index with the int constants declared here. setLanguage picks the
 * array, so the constructor's choice decides the language every later lookup returns until
 * setLanguage is called again. Both arrays have 31 entries, one per constant from LOADING (0) to
 * HELP (30), and entries at the same index mean the same thing, so a new constant needs an entry
 * at its index in both arrays.
 */
package billiards;

public class StringTable {
    public static final int LOADING = 0;
    public static final int OK = 1;
    public static final int BACK = 2;
    public static final int RESUME = 3;
    public static final int CREDITS = 4;
    public static final int PROGRAMMER = 5;
    public static final int ARTIST = 6;
    public static final int DESIGNER = 7;
    public static final int TECH_WRITERS = 8;
    public static final int TESTER = 9;
    public static final int PLANNER = 10;
    public static final int PRODUCER = 11;
    public static final int NINE_BALL = 12;
    public static final int SINGLE_PLAYER = 13;
    public static final int VERSUS = 14;
    public static final int INTRODUCTION = 15;
    public static final int OPTIONS = 16;
    public static final int ABOUT = 17;
    public static final int QUIT = 18;
    public static final int SET_NUMBERS = 19;
    public static final int LANGUAGE = 20;
    public static final int ILLUMINATION = 21;
    public static final int ON = 22;
    public static final int OFF = 23;
    public static final int VERSION = 24;
    public static final int LANG_INFO = 25;
    public static final int ALL_RIGHTS = 26;
    public static final int CUSTOMER_SERVICE = 27;
    public static final int SEND_MAIL = 28;
    public static final int DIAL = 29;
    public static final int HELP = 30;
    /**
     * DIAL_NUMBER is an alias of DIAL (29), so both names read the dial-in line.
     */
    public static final int DIAL_NUMBER = DIAL;
    /**
     * The constructor replaces this 29-slot array with one of the language arrays, so lookups
     * always index that array; setLanguage assigns a reference, so a write through strings changes
     * the language array itself.
     */
    String strings[] = new String[DIAL_NUMBER];
    int selectedIndex = -1;
    StringBuffer textBuffer = new StringBuffer(1024);
    /**
     * Index order matches setLanguage: 0 is English and 1 is Chinese.
     */
    String languageNames[] = { "English", "\u7b80\u4f53\u4e2d\u6587" };
    /**
     * The HELP entry (30) joins several instructions with embedded newline characters.
     */
    String englishStrings[] = {
        "Loading...", 
        "Ok", 
        "Back", 
        "Resume", 
        "Credits",
        "Programmer", 
        "Artist", 
        "Designer", 
        "Technical Writers", 
        "Tester",
        "Planner", 
        "Producer", 
        "Nine Ball", 
        "Single Player", 
        "Versus",
        "Introduction", 
        "Options", 
        "About", 
        "Quit", 
        "Set Numbers",
        "Language", 
        "Illumination", 
        "On", 
        "Off", 
        "Ver.:",
        "lang.:English,\u7b80\u4f53\u4e2d\u6587", 
        "All Rights Reserved", 
        "Customer Service:",
        "Send mail to customerservice@games.example", 
        "Or dial 000-00000000",
        "Press #key 1 to switch hit-point on cue ball to left, whereas press #key 3 to switch hit-point to right;\n" +
        "Press/Press & hold #keys 2, 4 ,6 and 8 to move cursors to decide shooting direction or move the cue ball while in-hand;\n" +
        "Press # key 5 to confirm shooting direction, decide power as well as cue ball position;\n" +
        "Press # key 9 to call the main menu."
    };
    /**
     * Same index order as englishStrings; here the HELP entry starts with blank lines and
     * separates its items with empty lines.
     */
    String chineseStrings[] = {
        "\u8f7d\u5165\u4e2d...",
        "\u786e\u5b9a",
        "\u8fd4\u56de", 
        "\u7ee7\u7eed\u6e38\u620f",
        "\u5236\u4f5c\u7fa4", 
        "\u7a0b\u5e8f", 
        "\u7f8e\u672f", 
        "\u8bbe\u8ba1",
        "\u6280\u672f\u6587\u6863", 
        "\u6d4b\u8bd5", 
        "\u9879\u76ee\u8ba1\u5212",
        "\u5236\u4f5c\u4eba", 
        "9\u7403", 
        "\u5355\u4eba\u6a21\u5f0f", 
        "\u5bf9\u6218\u6a21\u5f0f",
        "\u5e2e\u52a9", 
        "\u8bbe\u7f6e", 
        "\u5173\u4e8e", 
        "\u9000\u51fa", 
        "\u5c40\u6570",
        "\u9009\u62e9\u8bed\u8a00", 
        "\u80cc\u666f\u5149", 
        "\u5f00",
        "\u5173", 
        "\u7248\u672c\uff1a", 
        "\u8bed\u8a00\uff1aEnglish,\u7b80\u4f53\u4e2d\u6587",
        "\u7248\u6743\u6240\u6709",
        "\u5ba2\u6237\u670d\u52a1\uff1a", 
        "\u8bf7\u53d1\u4fe1\u81f3customerservice@games.example",
        "\u6216\u81f4\u7535000-00000000", 
        "\n\n\u5207\u6362\u51fb\u7403\u70b9\uff1a\u6570\u5b57\u952e1\u548c3\uff1b\n\n" +
        "\u8c03\u8282\u65b9\u5411\u6216\u79fb\u52a8\u6bcd\u7403\uff1a\u6570\u5b57\u952e2\uff0c4\uff0c6\u548c8\uff1b\n\n" +
        "\u786e\u8ba4\uff1a\u6570\u5b57\u952e5\uff1b\n\n\u83dc\u5355\uff1a\u6570\u5b57\u952e9"
    };

    public StringTable(int lang) {
        setLanguage(lang);
    }

    /**
     * Only 0 selects English; any other value, such as 1 or an unexpected stored number, selects
     * Chinese. BilliardsMIDlet.loadSettings falls back to APP-LANG when nothing is stored, and
     * readAppInt yields 0 when that property is absent, which gives English.
     */
    public void setLanguage(int lang) {
        if (lang == 0) {
            strings = englishStrings;
        } else {
            strings = chineseStrings;
        }
    }
}

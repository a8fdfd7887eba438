/*
 * Shows one help page at a time inside a fixed panel on a 240-pixel-wide screen: a heading, rows
 * of sprites and scrollable wrapped text. load takes the page picked by the static category and
 * index from PAGE_DATA, splits its string-table text into lines and lays the sprites out once into
 * parallel arrays. paint draws the frame, sprites and text from that state on every frame. update
 * polls keys each tick. Two keys scroll the body by one line pitch, two others step to the
 * previous or next page with wrap-around and reload it, and cancel hands control back to the
 * engine.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PageViewer {

	private GameEngine owner;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Height of one text line in pixels; plus lineGap it gives the line pitch used to scroll and
	 * to place body lines.
	 */
	private int lineHeight = font.getHeight();

	private int lineGap = 1;

	private int panelWidth = 150;

	private int panelHeight = 224;

	private int panelTop = 25;

	/**
	 * Centres the panel on the 240-pixel screen: (240 - 150) >> 1 = 45.
	 */
	private int panelLeft = (240 - panelWidth) >> 1;

	private int padding = 5;

	private int innerHeight = panelHeight - 3;

	/**
	 * Wrap width handed to Utils.splitLines: 150 - 5 - 8 = 137 pixels.
	 */
	private int textWidth = panelWidth - padding - 8;

	private int buttonY = panelHeight - 42;

	/**
	 * Body text starts 10 pixels inside the panel, at x 55.
	 */
	private int textX = panelLeft + 10;

	private int textTop = panelTop + 5;

	/**
	 * Vertical shift of the body text, 0 or negative once scrolled. It starts at 5, page changes
	 * set it to 0, and load itself leaves it as it is.
	 */
	private int scrollOffset = 5;

	/**
	 * Wrapped page text; element 0 is drawn as the heading and the rest as the scrollable body.
	 */
	private String lines[];

	private int lineCount = 0;

	/**
	 * Scrolling down stops once the offset passes (lineCount - visibleLines) line heights.
	 */
	private int visibleLines = 7;

	/**
	 * Parallel arrays indexed by item number, filled by load, read by paintItems and set to null
	 * by releaseArrays.
	 */
	private short itemX[];

	private short itemY[];

	private short itemWidth[];

	private short itemHeight[];

	/**
	 * Sum over layout rows of 2 pixels plus the height of the item that starts each row; the body
	 * text and its clip begin this far below the heading.
	 */
	private int totalHeight;

	/**
	 * Pixels used in the current layout row, 4 per item plus its width; reset to 0 when a row
	 * wraps.
	 */
	private int rowWidth;

	private SpriteSet items[];

	private short itemTypes[];

	public static short MODE_NONE = 0;

	public static short MODE_FIRST = 1;

	public static short MODE_SECOND = 2;

	/**
	 * Page selection shared by all instances: the category picks the outer PAGE_DATA slice and the
	 * index picks a page within it.
	 */
	public static int currentCategory = 0;

	public static int currentIndex = 0;

	/**
	 * While false, update ignores every key.
	 */
	public boolean inputEnabled = true;

	/**
	 * Counts painted frames; paintFrame blinks the scroll markers with it.
	 */
	public int frameCounter = 0;

	// Each page holds groups of five values (sprite set id, frame, width,
	// height, alignment) followed by the index of its text in the string table.
	public static final short PAGE_DATA[][][] = {
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 },
					{ 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 },
					{ 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 },
					{ 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 },
					{ 11, 2, 58, 31, 2, 134 },
					
					{11,12,58,31,2,
						11,13,58,31,2,
						11,14,58,31,2,
						11,15,58,31,2, 143 }, 
					{ 11, 16, 58, 31, 2, 144 }, 
					{ 18, 1, 40, 42, 0, 118 },
					{ 18, 2, 40, 42, 0, 119 },
					{ 120 },
					{ 121 },
					{ 18, 3, 40, 42, 0, 122 },
					{ 123 }, 
					{ 12, 0, 26, 19, 1, 146 },
					{ 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 },
					{ 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 },
					{ 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 },
					{ 125 },
					{ 18, 4, 40, 42, 0, 126 },
					{ 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 },
					{ 147 }
			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }

			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }
			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }
			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }
			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }
			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }
			},
			{
					{ 109 },
					{ 18, 18, 11, 11, 1, 18, 19, 11, 10, 1, 18, 20, 11, 11, 1,
							18, 21, 12, 11, 1, 110 },
					{ 18, 27, 9, 10, 1, 111 }, { 18, 26, 9, 11, 1, 112 },
					{ 24, 0, 58, 31, 2, 113 }, { 11, 8, 58, 31, 2, 114 },
					{ 11, 5, 58, 31, 2, 145 }, { 11, 1, 58, 31, 2, 115 },
					{ 11, 0, 58, 31, 2, 116 }, { 11, 3, 58, 31, 2, 117 },
					{ 11, 6, 58, 31, 2, 133 }, { 11, 2, 58, 31, 2, 134 },
					{ 11, 12, 58, 31, 2, 11, 13, 58, 31, 2, 11, 14, 58, 31, 2,
							11, 15, 58, 31, 2, 143 }, { 11, 16, 58, 31, 2, 144 },
					{ 18, 1, 40, 42, 0, 118 }, { 18, 2, 40, 42, 0, 119 },
					{ 120 }, { 121 }, { 18, 3, 40, 42, 0, 122 }, { 123 },
					{ 12, 0, 26, 19, 1, 146 }, { 12, 1, 25, 20, 1, 135 },
					{ 12, 2, 21, 21, 1, 136 }, { 12, 3, 19, 21, 1, 137 },
					{ 12, 4, 21, 26, 1, 138 }, { 12, 5, 28, 20, 1, 139 },
					{ 12, 6, 21, 22, 1, 140 },
					{ 12, 7, 18, 19, 1, 12, 8, 19, 23, 1, 12, 9, 21, 24, 1,
							12, 10, 27, 26, 1, 141 },
					{ 11, 7, 58, 31, 2, 142 },
					{ 124 }, { 125 }, { 18, 4, 40, 42, 0, 126 }, { 127 },
					{ 128 },
					{ 129 },
					{ 130 },
					{ 131 },
					{ 18, 5, 40, 42, 0, 132 }, { 147 }
			} };

	public PageViewer(GameEngine owner) {
		this.owner = owner;
	}

	/**
	 * The statics must be set before getTitle and the item getters run, because those read
	 * PAGE_DATA through them. A page holding only its string index gets itemCount 0, so the item
	 * arrays stay null after releaseArrays and nothing is drawn for items.
	 */
	public void load(int category, int index) {
		releaseArrays();
		currentCategory = category;
		currentIndex = index;
		lines = Utils.splitLines(getTitle(), textWidth);
		lineCount = lines.length;
		// Chained assignment resets both layout totals to 0.
		rowWidth = totalHeight = 0;
		itemCount = getItemCount();
		if (itemCount > 0) {
			items = new SpriteSet[itemCount];
			itemTypes = new short[itemCount];
			itemX = new short[itemCount];
			itemY = new short[itemCount];
			itemWidth = new short[itemCount];
			itemHeight = new short[itemCount];
			// The first item anchors the layout just under the heading line, 3 pixels inside the
			// panel's left edge, at (48, 34 + lineHeight).
			itemX[0] = (short) (panelLeft + 3);
			itemY[0] = (short) (textTop + lineHeight + 4);
			for (int i = 0; i < getItemCount(); i++) {
				items[i] = SpriteSet.getCached(getItemId(i));
				itemTypes[i] = (short) getItemType(i);
				itemWidth[i] = (short) getItemWidth(i);
				itemHeight[i] = (short) getItemHeight(i);
				if (i > 0) {
					// Same-row test: the room left, panelWidth - rowWidth, must be strictly
					// greater than the item's width. With 58-wide items the first leaves rowWidth
					// 62, and 88 > 58 keeps the second beside it; rowWidth is then 124, 26 is not
					// > 58, and the third wraps.
					if (panelWidth - rowWidth > itemWidth[i]) {
						itemX[i] = (short) (itemX[i - 1]
								+ itemWidth[i - 1] + 2);
						itemY[i] = itemY[i - 1];
						// Paired with the align-1 raise below, two align-1 neighbours share a y.
						// On the four-sprite page (widths 11, 11, 11, 12, heights 11, 10, 11, 11),
						// item 1 gets x 53 + 11 + 2 = 66 and y 45 + L - 10 + 10 = 45 + L, where L
						// is lineHeight.
						if (getItemAlign(i - 1) == 1)
							itemY[i] -= itemHeight[i];
					} else {
						// A wrapped row starts at itemX[0], which already holds the first item's
						// half-width shift, 2 pixels below the previous item; that row's height is
						// added to totalHeight.
						rowWidth = 0;
						itemX[i] = itemX[0];
						itemY[i] = (short) (itemY[i - 1]
								+ itemHeight[i - 1] + 2);
						totalHeight += 2 + itemHeight[i];
					}
				} else
					totalHeight += 2 + itemHeight[i];
				// Counted after placement, so the next item's same-row test sees this width plus a
				// 4-pixel margin, although items are spaced only 2 pixels apart.
				rowWidth += 4 + itemWidth[i];
				// Only item 0 is shifted right by half its width, for every alignment 0 to 2; a
				// 58-wide first item moves from x 48 to 77.
				if ((getItemAlign(i) == 0 || getItemAlign(i) == 1 || getItemAlign(i) == 2)
						&& i == 0)
					itemX[i] += itemWidth[i] >> 1;
				// Alignment 1 lowers y by the full height for any item. Alignment 2 lowers it by
				// half the height only for item 0, and the empty branch takes every other case. A
				// lone 58x31 align-2 item ends at y 49 + L, with totalHeight 33.
				if (getItemAlign(i) == 1)
					itemY[i] += itemHeight[i];
				else if (getItemAlign(i) == 0 || getItemAlign(i) != 2
						|| i != 0)
					;
				else
					itemY[i] += itemHeight[i] >> 1;
			}

		}
	}

	/**
	 * Number of five-value groups on the loaded page, set by load.
	 */
	private int itemCount;

	/**
	 * Clears only the layout arrays; lines, lineCount and the totals are left for load to
	 * overwrite.
	 */
	public void releaseArrays() {
		itemX = itemY = itemWidth = itemHeight = null;
		items = null;
		itemTypes = null;

	}

	public final void update() {
		handleInput();
	}

	/**
	 * At most one key is handled per call, in if-chain order, so an earlier key wins when several
	 * are pressed.
	 */
	private void handleInput() {
		if (!inputEnabled) {
			return;
		}
		if (GameScreen.isPressedNow(256)) {
			// ignored on this screen
		} else if (GameScreen.isPressedNow(4096)) {
			// ignored on this screen
		} else if (GameScreen.isPressedNow(1)) {
			// Scrolls up one pitch only while the offset is negative. After a page change the
			// offset moves from 0 in whole pitches, so scrolling up stops at exactly 0.
			if (scrollOffset < 0)
				scrollOffset += (lineHeight + lineGap);
		} else if (GameScreen.isPressedNow(16)) {
			// Scrolls down while the offset's size is within (lineCount - visibleLines) line
			// heights. With 10 lines, lineHeight 12 and lineGap 1, offsets go 0, -13, -26, -39 and
			// stop there because 39 > 36. With fewer than 7 lines the limit is negative and down
			// never scrolls.
			if (Math.abs(scrollOffset) <= (lineCount - visibleLines)
					* (lineHeight))
				scrollOffset -= (lineHeight + lineGap);
		} else if (GameScreen.isPressedNow(64)) {
			// Previous page, wrapping from 0 to the category's last page; the page is reloaded and
			// the scroll reset.
			currentIndex--;
			if (currentIndex < 0)
				currentIndex = PAGE_DATA[currentCategory].length - 1;
			load(currentCategory, currentIndex);
			scrollOffset = 0;
		} else if (GameScreen.isPressedNow(4)) {
			// Next page, wrapping past the last page back to 0.
			currentIndex++;
			if (currentIndex > PAGE_DATA[currentCategory].length - 1)
				currentIndex = 0;
			load(currentCategory, currentIndex);
			scrollOffset = 0;
		} else if (GameScreen.isCancelPressed()) {
			// Cancel leaves the viewer by setting engine phase 1, hud state 0 and hud cursor 4.
			GameEngine.getInstance().setPhase(1);
			GameEngine.hud.enterState(0, true);
			GameEngine.hud.cursor = 4;
		}
	}

	/**
	 * Item n starts at offset n * 5 of the current page, and this getter and the width, height and
	 * alignment getters read offsets 0 to 4 of that group.
	 */
	private int getItemId(int item) {
		return PAGE_DATA[currentCategory][currentIndex][item * 5];
	}

	private int getItemType(int item) {
		return PAGE_DATA[currentCategory][currentIndex][item * 5 + 1];
	}

	/**
	 * The page's last value indexes GameEngine.stringTable; that one text supplies both heading
	 * and body.
	 */
	private String getTitle() {
		return GameEngine.stringTable[PAGE_DATA[currentCategory][currentIndex][PAGE_DATA[currentCategory][currentIndex].length - 1]];
	}

	/**
	 * Length > 1 means the page has at least one item group. Every page holds its string index, so
	 * text is painted whenever the category has pages.
	 */
	public void paint(Graphics g) {

		if (PageViewer.PAGE_DATA[currentCategory].length > 0) {
			paintFrame(g);
			if (PageViewer.PAGE_DATA[currentCategory][currentIndex].length > 1)
				paintItems(g);
			if (PageViewer.PAGE_DATA[currentCategory][currentIndex].length > 0)
				paintText(g);
			// Counted only when something is painted; paintFrame uses it for the blink.
			frameCounter++;
		}

	}


	/**
	 * Draws the hud, both page arrows and their labels, then the filled panel with a border inset
	 * by 1 pixel.
	 */
	private void paintFrame(Graphics g) {
		GameEngine.paintHudRight(g);

		TradeScreen.paintLeftArrow(g);
		TradeScreen.paintRightArrow(g);

		g.setColor(0xFFFFFF);
		g.setClip(0, 0, 240, 320);

		// The left label sits at x 1 and the right one at x 238, near the right edge, both at y
		// 47.
		TradeScreen.drawOutlinedText(g, "左翻", 1, 0 + 47, 0, 0x006699,
				0xFFFFFF);
		TradeScreen.drawOutlinedText(g, "右翻", 238, 0 + 47, 24, 0x006699,
				0xFFFFFF);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x003894);
		g.fillRect(panelLeft, panelTop, panelWidth, panelHeight);
		g.setColor(0xA5C6EF);
		g.drawRect(panelLeft + 1, panelTop + 1, panelWidth - 3,
				panelHeight - 3);
		// Markers show while frameCounter % 6 is 0, 1 or 2 and are hidden for the next three
		// painted frames. Both are centred by the width of region 93. Region 92 shows above the
		// body once it is scrolled (offset < 0). Region 93 shows at y 25 + 224 - 6 = 243 under the
		// same test handleInput uses to allow scrolling down.
		if ((frameCounter % 6) < 3) {
			if (scrollOffset < 0)
				GameEngine.fontSheet.draw(g, (240 - GameEngine.fontSheet
						.getRegionW(93)) >> 1, textTop + lineGap + lineHeight
						+ totalHeight - 2, 92);
			if (Math.abs(scrollOffset) <= (lineCount - visibleLines)
					* (lineHeight))
				GameEngine.fontSheet.draw(g, (240 - GameEngine.fontSheet
						.getRegionW(93)) >> 1, (panelTop + panelHeight - 6),
						93);
		}

	}

	/**
	 * The heading is drawn at x 120, half the screen width, with value 17 (Graphics.TOP |
	 * HCENTER), and it does not scroll.
	 */
	private void paintText(Graphics g) {
		g
				.setClip(panelLeft + 1, panelTop + 3, panelWidth - 3,
						panelHeight - 8);
		g.setColor(0xFF9900);
		TradeScreen
				.drawOutlinedText(g, lines[0], 120, textTop, 17, 0xFFFFFF, 0xFF9900);

		// The body clip starts below the heading and the sprite rows, and its height is the panel
		// height minus two line pitches and totalHeight.
		int clipY = textTop + lineGap + lineHeight + totalHeight, clipHeight = panelHeight
				- ((lineGap + lineHeight) * 2 + totalHeight);
		clipY += 5;
		clipHeight -= 5;
		// Rounds the clip height down to whole line pitches so no partial line shows at the
		// bottom. With lineHeight 12 and totalHeight 33: 224 - (26 + 33) - 5 = 160, and 160 % 13 =
		// 4, which leaves 156 pixels, or 12 lines.
		clipHeight -= clipHeight % (lineGap + lineHeight);
		g.setClip(textX, clipY, panelWidth - 3, clipHeight);
		g.setColor(0xBFFCF5);
		for (int y = 1; y < lineCount; y++)
			g.drawString(lines[y], textX, textTop + 5 + (lineGap + lineHeight)
					* y + totalHeight + scrollOffset, 20);
	}

	/**
	 * Loops over the count taken from the current page but draws only while every layout array
	 * exists. The second value of each group (itemTypes) is passed to draw beside the position.
	 */
	private void paintItems(Graphics g) {
		g
				.setClip(panelLeft + 1, panelTop + 3, panelWidth - 3,
						panelHeight - 5);
		for (int n = 0; n < getItemCount(); n++) {
			if (items != null && itemX != null && itemY != null
					&& itemWidth != null && itemHeight != null)
				items[n].draw(g, itemX[n], itemY[n], false, false,
						itemTypes[n], 0, 0);
		}

	}

	private int getItemWidth(int item) {
		return PAGE_DATA[currentCategory][currentIndex][item * 5 + 2];
	}

	private int getItemHeight(int item) {
		return PAGE_DATA[currentCategory][currentIndex][item * 5 + 3];
	}

	/**
	 * Drops the trailing string index and counts whole groups: a 21-value page has 4 items and a
	 * 1-value page has none.
	 */
	private int getItemCount() {
		return (PAGE_DATA[currentCategory][currentIndex].length - 1) / 5;
	}

	private int getItemAlign(int item) {
		return PAGE_DATA[currentCategory][currentIndex][item * 5 + 4];
	}
}

/*
 * Loads a sprite sheet from the resource stream and draws its frames with
 * DirectGraphics.drawPixels. The sheet holds a 16-bit palette, per-frame size, offset and flag
 * bytes, and pixel bytes that are either packed 4-bit indices (flag 1) or 8-bit indices. Frames
 * with flag 4 are expanded to colours once at load and their bytes are dropped. draw() places a
 * frame by its offsets and clips it to a 128 by 104 area in prepareFrame. Packed frames are
 * expanded into the shared pixelBuffer on every call before blitting. The draw* and clip* fields
 * carry state from prepareFrame to drawToBuffer, so each draw must finish before the next begins.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class SpriteModel
{
	public short paletteSize;
	public short[] palette;
	public int frameCount;
	public byte[] widths;
	public byte[] heights;
	public byte[] offsetsX;
	public byte[] offsetsY;
	public byte[] flags;
	public byte[][] pixelData;
	public short[][] rasterData;
	/**
	 * Shared by all models. Frames drawn through it need width times height of 1200 or less, for
	 * example 40 by 30.
	 */
	public static short[] pixelBuffer = new short[1200];
	public int clipLeft;
	public int clipTop;
	public int drawWidth;
	public int drawHeight;
	public int drawFlags;
	public int drawX;
	public int drawY;
	/**
	 * Skips vertical clipping and the 24 pixel downward shift.
	 */
	public static boolean clipDisabled = false;

	/**
	 * With a null path, it reads from a stream that is already open and leaves it open.
	 */
	public final void load(String path)
	{
		if (path != null)
			MainCanvas.openResource(path);
		paletteSize = MainCanvas.readShort();
		palette = new short[paletteSize];
		int i;
		for (i = 0; i < paletteSize; i++)
			palette[i] = MainCanvas.readShort();
		frameCount = MainCanvas.readShort();
		widths = new byte[frameCount];
		heights = new byte[frameCount];
		offsetsX = new byte[frameCount];
		offsetsY = new byte[frameCount];
		flags = new byte[frameCount];
		for (i = 0; i < frameCount; i++)
		{
			widths[i] = MainCanvas.readByte();
			heights[i] = MainCanvas.readByte();
			offsetsX[i] = MainCanvas.readByte();
			offsetsY[i] = MainCanvas.readByte();
			// A mode byte of 1 sets flag 8, which selects 4444 ARGB with alpha.
			int colorMode = MainCanvas.readByte() != 1 ? 0 : 1;
			flags[i] = MainCanvas.readByte();
			if (colorMode != 0)
				flags[i] |= 8;
		}
		pixelData = new byte[frameCount][];
		rasterData = new short[frameCount][];
		for (i = 0; i < frameCount; i++)
		{
			int byteCount;
			// Two pixels share a byte per row. For example, width 5 and height 4 gives (5 + 1) / 2
			// * 4 = 12 bytes.
			if ((flags[i] & 1) != 0)
				byteCount = ((widths[i] & 0xFF) + 1) / 2 * (heights[i] & 0xFF);
			else
				byteCount = (widths[i] & 0xFF) * (heights[i] & 0xFF);
			pixelData[i] = new byte[byteCount];
			MainCanvas.readBytes(pixelData[i]);
			if ((flags[i] & 4) != 0)
			{
				rasterData[i] = new short[(widths[i] & 0xFF) * (heights[i] & 0xFF)];
				if ((flags[i] & 1) != 0)
					unpackIndexedPixels(rasterData[i], 0, i);
				else
					unpackRawPixels(rasterData[i], 0, i);
				pixelData[i] = null;
			}
		}
		if (path != null)
			MainCanvas.closeResource();
	}

	private void unpackIndexedPixels(short[] dst, int offset, int index)
	{
		int srcPos = 0;
		int dstPos = offset;
		// Rows of odd width end with an unused half byte
		int padRow = (widths[index] & 1) != 0 ? 1 : 0;
		byte[] src = pixelData[index];
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		for (int row = 0; row < h; row++)
		{
			for (int col = 0; col < w; col++)
			{
				// Even columns take the high nibble. Odd columns take the low nibble, then move to
				// the next byte.
				if ((col & 1) == 0)
					dst[dstPos] = palette[(src[srcPos] & 0xFF) >> 4];
				else
				{
					dst[dstPos] = palette[src[srcPos] & 0x0F];
					srcPos++;
				}
				dstPos++;
			}
			if (padRow != 0)
				srcPos++;
		}
	}

	private void unpackRawPixels(short[] dst, int offset, int index)
	{
		int srcPos = 0;
		int dstPos = offset;
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		byte[] src = pixelData[index];
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				dst[dstPos++] = palette[src[srcPos++] & 0xFF];
	}

	private void prepareFrame(int index, int mirror)
	{
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		// 8192 flips horizontally, 16384 vertically, 90 and 270 rotate
		if (mirror == 0 || mirror == 2)
		{
			drawFlags = 0;
			drawX += offsetsX[index];
		}
		else
		{
			drawFlags = DirectGraphics.FLIP_HORIZONTAL;
			// A flipped frame is anchored from its other edge. For example, x 50 with offset -10
			// and width 20 gives drawX 40.
			drawX -= offsetsX[index] + w;
		}
		drawY += offsetsY[index];
		if (mirror == 2 || mirror == 3)
			drawFlags |= DirectGraphics.FLIP_VERTICAL;
		if (mirror == 4)
			drawFlags |= 90;
		if (mirror == 5)
			drawFlags |= 270;
		drawWidth = w;
		drawHeight = h;
		clipLeft = clipTop = 0;
		// Example: drawX=-5 with w=20 gives clipLeft 5, drawWidth 15, drawX 0. For a horizontally
		// flipped frame (any mirror but 0 and 2), clipLeft stays 0, because the hidden columns sit
		// at the row's other end.
		if (drawX < 0)
		{
			clipLeft = -drawX;
			drawWidth += drawX;
			drawX = 0;
			if (mirror != 0 && mirror != 2)
				clipLeft = 0;
		}
		// For example, drawX 120 and width 20 gives drawWidth 8. For a flipped frame, clipLeft
		// becomes 12.
		if (drawX + drawWidth > 128)
		{
			drawWidth = 128 - drawX;
			if (mirror != 0 && mirror != 2)
				clipLeft = w - drawWidth;
		}
		if (clipDisabled)
			return;
		if (drawY < 0)
		{
			clipTop = -drawY;
			drawHeight += drawY;
			drawY = 0;
		}
		if (drawY + drawHeight > 104)
			drawHeight = 104 - drawY;
	}

	private void drawToBuffer(short[] buf, int colOffset, int index)
	{
		boolean hasAlpha = (flags[index] & 8) != 0;
		int mode = hasAlpha ? DirectGraphics.TYPE_USHORT_4444_ARGB : DirectGraphics.TYPE_USHORT_444_RGB;
		int yOff = 24;
		if (clipDisabled)
			yOff = 0;
		// Skips the clipped rows and columns. The stride stays the full frame width.
		int srcOffset = colOffset + clipTop * (widths[index] & 0xFF) + clipLeft;
		int rowStride = widths[index] & 0xFF;
		MainCanvas.directGraphics.drawPixels(buf, hasAlpha, srcOffset, rowStride, drawX, drawY + yOff, drawWidth, drawHeight, drawFlags, mode);
	}

	/**
	 * Draws a whole, unclipped frame from rasterData, so it needs a flag 4 frame. Flag 32 adds a
	 * copy 12 pixels lower, and flag 16 adds one 8 pixels right. Both copies are unflipped.
	 */
	public final void drawFrame(int index, int x, int y, int flip)
	{
		int w = widths[index] & 0xFF;
		int h = heights[index] & 0xFF;
		byte imgFlags = flags[index];
		boolean hasAlpha = (imgFlags & 8) != 0;
		int mode = hasAlpha ? DirectGraphics.TYPE_USHORT_4444_ARGB : DirectGraphics.TYPE_USHORT_444_RGB;
		MainCanvas.directGraphics.drawPixels(rasterData[index], hasAlpha, 0, w, x, y, w, h, flip, mode);
		if ((imgFlags & 32) != 0)
			MainCanvas.directGraphics.drawPixels(rasterData[index], hasAlpha, 0, w, x, y + 12, w, h, 0, mode);
		else if ((imgFlags & 16) != 0)
			MainCanvas.directGraphics.drawPixels(rasterData[index], hasAlpha, 0, w, x + 8, y, w, h, 0, mode);
	}

	public final void draw(int index, int x, int y, int mirror)
	{
		drawX = x;
		drawY = y;
		// The low three bits choose storage: 1 is packed, 2 is 8-bit, and 5 or 6 is pre-expanded.
		// Any other value draws nothing.
		switch (flags[index] & 7)
		{
			case 1:
				prepareFrame(index, mirror);
				// A frame clipped entirely off screen is not drawn.
				if (drawWidth <= 0 || drawHeight <= 0)
					return;
				unpackIndexedPixels(pixelBuffer, 0, index);
				drawToBuffer(pixelBuffer, 0, index);
				return;
			case 2:
				prepareFrame(index, mirror);
				if (drawWidth <= 0 || drawHeight <= 0)
					return;
				unpackRawPixels(pixelBuffer, 0, index);
				drawToBuffer(pixelBuffer, 0, index);
				return;
			case 5:
			case 6:
				prepareFrame(index, mirror);
				if (drawWidth <= 0 || drawHeight <= 0)
					return;
				drawToBuffer(rasterData[index], 0, index);
				return;
			default:
				return;
		}
	}
}

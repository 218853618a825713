/*
 * Draws and drives a scrollable one-column list on the owner AppScreen's content area. load takes
 * a byte buffer cut into items by an offsets table, sizes rows from the screen and the shared
 * renderer, and sets the soft keys by owner.state. paint builds each visible row in a row-sized
 * off-screen image and copies it onto the owner's content graphics. handleKey and handlePointer
 * move the selection through handleAction, record it in owner.selections and hand choices to
 * confirmSelection, which switches owner.state and calls applyState. hasCheckboxes and values are
 * read by load, so they must be set before it runs.
 */
package ValvaRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu {

	int itemWidth;//عرض هر آیتم
	int backScreen = -1;// مشخص می کند برگشت به کدام صفحه انجام شود
	int width;
	int height;
	int left;
	int top;
	int listHeight;//ارتفاع ناحیه فهرست
	int imageWidth;//عرض تصویر آیتم
	int rowHeight;//ارتفاع هر آیتم فهرست
	byte visibleRows;//تعداد آیتم های قابل نمایش در فهرست
	int iconWidth;
	int itemCount;//تعداد کل آیتم های فهرست
	byte selectedIndex = 0;//مقدار بایتی آیتم انتخاب شده
	/**
	 * Last key as mapped by owner.mapKey in handleKey; load sets it back to -1 so a stale key
	 * never survives new content.
	 */
	byte keyCode = -1;
	int scrollOffset = 0;//مقدار اسکرول فهرست
	byte rowGap = 1;//فاصله بین ردیف های فهرست
	boolean hasCheckboxes; //فهرست حاوی چک باکس است یا خیر
	boolean hasValues;
	/**
	 * Set for the whole of paint; reset sleeps 100 ms once if it finds this still set.
	 */
	volatile boolean painting = false;
	/**
	 * Glyph indices into owner.fontData for the unchecked (slot 0) and checked (slot 1) box; load
	 * fills them with 11 and 12 and paint picks one per item.
	 */
	int[] colorIds;
	/**
	 * Item i spans data from offsets[i] up to offsets[i + 1], so n items need n + 1 entries.
	 */
	short[] offsets;
	byte[] data;
	/**
	 * Per-item glyph index into owner.fontData, drawn at the right of a row when the list has no
	 * checkboxes.
	 */
	byte[] values;
	/**
	 * One flag per item; load clears them all, and selectAndRepaint leaves only the selected item
	 * set.
	 */
	boolean[] checked;
	AppScreen owner;
	/**
	 * The owner's content graphics, the final target of paint; ensureImages takes it on first use.
	 */
	volatile Graphics backBuffer;
	/**
	 * Graphics of backImage, on which one row is built at a time before being copied to
	 * backBuffer.
	 */
	volatile Graphics graphics;
	volatile Image backImage;
	/**
	 * Receives the renderer's single line of item text; it is imageWidth wide and one renderer
	 * line tall.
	 */
	volatile Image itemImage;
	 public ItemMenu(AppScreen owner) {
	      this.owner = owner;
	      this.painting = false;
	   }

	/**
	 * Prepares the list for new content. When decodeLength is above 0, owner.shapeText converts
	 * the first decodeLength bytes of data and the result is written back over them. Geometry
	 * example: contentHeight 200, top 4 and lineHeight 12 give rowHeight 20 and listHeight 192, so
	 * visibleRows is 192 / 21 = 9, then capped at itemCount.
	 */
	final void load(byte[] data, short decodeLength, short[] offsets, short offsetCount) {
		this.painting = false;
		this.data = data;
		this.offsets = offsets;
		this.colorIds = new int[]{11, 12};
		// A right-hand glyph column is kept when there are checkboxes or a values array; it takes
		// rowMargin + 8 from the text width instead of 4.
		this.hasValues = this.hasCheckboxes || this.values != null;
		this.width = this.owner.screenWidth;
		this.height = this.owner.contentHeight;
		this.left = this.owner.padding + 2;
		this.top = 4;
		this.itemWidth = this.width - (this.left + 4);
		this.listHeight = this.height - (this.top + 4);
		this.rowHeight = AppScreen.renderer.lineHeight + 8;
		this.iconWidth = this.owner.fontData.charWidths[26] + 4;
		if (!this.hasValues) {
			this.imageWidth = this.itemWidth - 4;
		} else {
			this.imageWidth = this.itemWidth - this.owner.rightMargin - 8;
		}

		// States below 1 or from 7 up show an icon cell at the right edge of each row, so the text
		// image loses iconWidth as well.
		if (this.owner.state < 1 || this.owner.state >= 7) {
			this.imageWidth -= this.iconWidth;
		}

		// Each row takes rowHeight plus rowGap, and integer division drops any partial last row.
		this.visibleRows = (byte)(this.listHeight / (this.rowHeight + this.rowGap));
		if (offsets != null) {
			// offsetCount counts boundaries, so there is one item fewer than boundaries.
			this.itemCount = offsetCount - 1;
		} else {
			this.itemCount = 0;
		}

		if (this.visibleRows > this.itemCount) {
			this.visibleRows = (byte)this.itemCount;
		}

		int i;
		if (this.hasCheckboxes) {
			// An existing array is reused when it is large enough; only the first itemCount
			// entries are cleared.
			if (this.checked == null || this.itemCount > this.checked.length) {
				this.checked = null;
				this.checked = new boolean[this.itemCount];
			}

			for(i = 0; i < this.itemCount; ++i) {
				this.checked[i] = false;
			}
		}

		if (decodeLength > 0) {
			byte[] decoded = new byte[decodeLength];
			this.owner.shapeText(data, decoded, decodeLength);
			// Copies the shaped bytes back over the start of data, so data must hold at least
			// decodeLength bytes.
			System.arraycopy(decoded, 0, data, 0, decodeLength);
		}

		this.keyCode = -1;
		this.owner.leftSoftKey = 4;
		this.owner.rightSoftKey = -1;
		// With no items, leftSoftKey stays 4 and rightSoftKey stays -1.
		if (this.itemCount > 0) {
			if (this.owner.state == 0) {
				this.owner.rightSoftKey = 0;
				this.owner.leftSoftKey = 7;
			} else if (this.owner.state == 1) {
				this.owner.rightSoftKey = 11;
				this.owner.leftSoftKey = 5;
			} else if (this.owner.state == 2) {
				this.owner.rightSoftKey = 11;
				this.owner.leftSoftKey = 5;
			} else if (this.owner.state == 3) {
				this.owner.rightSoftKey = 6;
				this.owner.leftSoftKey = 5;
			} else if (this.owner.state == 4) {
				this.owner.rightSoftKey = 11;
				this.owner.leftSoftKey = 5;
			} else if (this.owner.state == 5) {
				this.owner.rightSoftKey = 6;
				this.owner.leftSoftKey = 5;
			} else if (this.owner.state == 7) {
				this.owner.rightSoftKey = 0;
				this.owner.leftSoftKey = 4;
			} else {
				this.owner.rightSoftKey = 1;
				this.owner.leftSoftKey = 4;
			}
		}

	}

	/**
	 * Creates the row image with its Graphics and the text image, and takes owner.contentGraphics,
	 * each only when it is null (first use or after reset). The sizes come from the last load, so
	 * load must run before the first paint.
	 */
	private synchronized void ensureImages() {
		if (this.graphics == null) {
			if (this.backImage == null) {
				this.backImage = Image.createImage(this.itemWidth, this.rowHeight);
			}

			this.graphics = this.backImage.getGraphics();
		}

		if (this.itemImage == null) {
			this.itemImage = Image.createImage(this.imageWidth, AppScreen.renderer.lineHeight);
		}

		if (this.backBuffer == null) {
			this.backBuffer = this.owner.contentGraphics;
		}

	}

	/**
	 * Synchronized with reset, which therefore never clears the buffers mid-draw. painting is held
	 * true for the whole pass; the finally block clears the flag even when drawing throws.
	 */
	final synchronized void paint() {
		this.painting = true;

		try {
			this.ensureImages();
			// The renderer is shared through AppScreen, so its margins are zeroed here before any
			// row text is laid out.
			TextRenderer renderer = AppScreen.renderer;
			AppScreen.renderer.marginY = 0;
			renderer.marginX = 0;
			this.backBuffer.setColor(16777215);
			this.backBuffer.fillRect(0, 0, this.width, this.height);

			int row;
			int iconIndex;
			// Each visible row is rebuilt in backImage and copied to backBuffer at top + row *
			// (rowHeight + rowGap). With rowHeight 20 and rowGap 1, row 2 lands at top + 42.
			for(row = 0; row < this.visibleRows; ++row) {
				// selectedIndex counts rows in the visible window; the item shown on a row is row
				// + scrollOffset.
				if (row == this.selectedIndex) {
					this.graphics.setColor(16750899);
				} else if (this.owner.state >= 1 && this.owner.state <= 5) {
					this.graphics.setColor(16119285);
				} else {
					this.graphics.setColor(16777215);
				}

				if (this.owner.state >= 1 && this.owner.state < 7) {
					this.graphics.fillRect(0, 0, this.itemWidth, this.rowHeight);
				} else {
					this.graphics.fillRect(0, 0, this.itemWidth - this.iconWidth - 1, this.rowHeight);
				}

				// Polls every 50 ms until the shared renderer's acquireLock(true) succeeds;
				// acquireLock(false) is called below only when drawNextLine returns true.
				while(!AppScreen.renderer.acquireLock(true)) {
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
					}
				}

				// Item k = row + scrollOffset is the slice offsets[k] to offsets[k + 1] of data,
				// rendered as one line on the row's fill colour, which is read back from graphics.
				AppScreen.renderer.setContent(this.data, this.offsets[row + this.scrollOffset], (short)(this.offsets[row + this.scrollOffset + 1] - this.offsets[row + this.scrollOffset]), this.graphics.getColor(), this.itemImage, (short)this.imageWidth, (short)AppScreen.renderer.lineHeight, (byte)1, (byte)0, true, false);
				boolean lineDrawn;
				if (lineDrawn = AppScreen.renderer.drawNextLine()) {
					AppScreen.renderer.acquireLock(false);
				}

				this.graphics.drawImage(this.itemImage, 2, this.backImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
				// The icon cell shows glyph 26 + item index from fontData, so fontData needs
				// glyphs up to 26 + itemCount - 1.
				if (this.owner.state < 1 || this.owner.state >= 7) {
					if (row == this.selectedIndex) {
						this.graphics.setColor(8947848);
					} else {
						this.graphics.setColor(6710886);
					}

					this.graphics.fillRect(this.itemWidth - this.iconWidth, 0, this.iconWidth, this.rowHeight);
					this.graphics.drawRegion(this.owner.fontData.frameImage, this.owner.fontData.charOffsets[26 + row + this.scrollOffset], 0, this.iconWidth - 4, this.owner.fontData.charHeights[26 + row + this.scrollOffset], 0, this.backImage.getWidth() - this.iconWidth + 2, this.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					if (row == this.selectedIndex) {
						this.graphics.setColor(4473924);
					} else {
						this.graphics.setColor(0);
					}

					this.graphics.drawRoundRect(this.itemWidth - this.iconWidth, 0, this.iconWidth - 1, this.rowHeight - 1, 2, 2);
				}

				// 1000 means no icon is drawn for this row
				iconIndex = 1000;
				if (this.hasCheckboxes) {
					iconIndex = this.checked[row + this.scrollOffset] ? this.colorIds[1] : this.colorIds[0];
				} else if (this.hasValues && this.values != null) {
					iconIndex = this.values[row + this.scrollOffset];
				}

				if (iconIndex != 1000) {
					this.graphics.drawRegion(this.owner.fontData.frameImage, this.owner.fontData.charOffsets[iconIndex], 0, this.owner.fontData.charWidths[iconIndex], this.owner.fontData.charHeights[iconIndex], 0, this.imageWidth + 4, this.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				}

				if (row == this.selectedIndex) {
					this.graphics.setColor(12276992);
				} else if (this.owner.state >= 1 && this.owner.state <= 5) {
					this.graphics.setColor(15066597);
				} else {
					this.graphics.setColor(16777215);
				}

				if (this.owner.state >= 1 && this.owner.state < 7) {
					this.graphics.drawRoundRect(0, 0, this.itemWidth - 1, this.rowHeight - 1, 2, 2);
				} else {
					this.graphics.drawRoundRect(0, 0, this.itemWidth - this.iconWidth - 2, this.rowHeight - 1, 2, 2);
				}

				// Copies the finished row to the screen buffer; backImage is then free for the
				// next row.
				this.backBuffer.drawImage(this.backImage, this.left, this.top + row * (this.rowHeight + this.rowGap), Graphics.TOP | Graphics.LEFT);
			}

			// With no items, a single row shows a fixed byte message through the same
			// lock-and-render steps.
			if (this.visibleRows == 0) {
				byte[] emptyText = new byte[]{126, 123, -108, -57, -123, -21, 123, -96, -127, -34, -17, 123, -128, -82, -117, 123, 77};
				this.graphics.setColor(11184810);
				this.graphics.fillRect(0, 0, this.itemWidth, this.rowHeight);

				while(!AppScreen.renderer.acquireLock(true)) {
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
					}
				}

				AppScreen.renderer.setContent(emptyText, (short)0, (short)emptyText.length, this.graphics.getColor(), this.itemImage, (short)this.imageWidth, (short)AppScreen.renderer.lineHeight, (byte)1, (byte)0, true, false);
				boolean lineDrawn;
				if (lineDrawn = AppScreen.renderer.drawNextLine()) {
					AppScreen.renderer.acquireLock(false);
				}

				this.graphics.drawImage(this.itemImage, 2, this.backImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
				this.graphics.setColor(6710886);
				this.graphics.drawRoundRect(0, 0, this.itemWidth - 1, this.rowHeight - 1, 2, 2);
				this.backBuffer.drawImage(this.backImage, this.left, this.top, Graphics.TOP | Graphics.LEFT);
			}

			// The third argument is true only when there are more items than visible rows.
			if (this.itemCount <= this.visibleRows) {
				this.owner.drawScrollBar(this.top, this.listHeight, false);
			} else {
				this.owner.drawScrollBar(this.top, this.listHeight, true);
			}
		} finally {
			this.painting = false;
		}

	}

	/**
	 * For checkbox lists, clears every mark and sets only the item at selectedIndex +
	 * scrollOffset, so the list behaves as a single choice; then repaints.
	 */
	private void selectAndRepaint() {
		int i;
		if (this.hasCheckboxes) {
			for(i = 0; i < this.itemCount; ++i) {
				this.checked[i] = false;
			}

			this.checked[this.selectedIndex + this.scrollOffset] = true;
		}

		this.paint();
	}

	/**
	 * Stores the item index (row plus scroll) under the current state in owner.selections, or -1
	 * when the list is empty; states 11 and above are not stored.
	 */
	private synchronized void saveSelection() {
		if (this.owner != null && this.owner.state < 11) {
			if (this.itemCount > 0) {
				this.owner.selections[this.owner.state] = (byte)(this.selectedIndex + this.scrollOffset);
			} else {
				this.owner.selections[this.owner.state] = -1;
			}

		}
	}

	/**
	 * Action 0 moves up, 1 moves down, 2 goes back, and 3 opens the popup in state 200.
	 */
	private void handleAction(byte action) {
		switch(action) {
			case 0:
				// Moving up first moves the highlight, then scrolls, and from item 0 wraps to the
				// last page. Example: 12 items and 9 rows give scrollOffset 3; since 0 + 3 < 12,
				// the highlight goes to row 8, which is item 11.
				if (this.itemCount > 0) {
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
					} else if (this.scrollOffset > 0) {
						--this.scrollOffset;
					} else {
						this.scrollOffset = this.itemCount - this.visibleRows;
						this.selectedIndex = this.selectedIndex + this.scrollOffset < this.itemCount ? (byte)(this.visibleRows - 1) : (byte)(this.visibleRows - 2);
					}

					this.selectAndRepaint();
				}

				this.saveSelection();
				break;
			case 1:
				// Moving down moves the highlight to the last row, then scrolls to the last item,
				// and past it wraps to item 0. Example: 12 items, 9 rows, row 8 with scrollOffset
				// 3 is item 11, so the next step wraps.
				if (this.itemCount > 0) {
					if (this.selectedIndex < this.visibleRows - 1 && this.selectedIndex + this.scrollOffset < this.itemCount) {
						++this.selectedIndex;
					} else if (this.selectedIndex == this.visibleRows - 1 && this.selectedIndex + this.scrollOffset < this.itemCount - 1) {
						++this.scrollOffset;
					} else {
						this.scrollOffset = 0;
						this.selectedIndex = 0;
					}

					this.selectAndRepaint();
				}

				this.saveSelection();
				break;
			case 2:
				// backScreen -1 means there is no fixed target, so owner.goBack picks the screen.
				if (this.backScreen != -1) {
					this.owner.state = this.backScreen;
					this.owner.applyState();
				} else {
					this.owner.goBack();
				}
				break;
			case 3:
				// Passes a fixed message to owner.popup with command 5 to 8 chosen by the current
				// state, and records the current state as both return and next state before
				// switching to 200.
				byte[] message = new byte[]{126, -10, -16, -127, 123, -30, -127, -16, -33, -15, -93, 123, -120, -15, -127, -32, 123, -94, -90, -16, -127, -50, -115, -17, 123, -100, -91, -52, 123, -78, -23, -94, 85};
				this.owner.popup.message = message;
				PageRenderer options = this.owner.popup;
				byte actionId;
				if (this.owner.state == 1) {
					this.owner.popup.getClass();
					actionId = 5;
				} else if (this.owner.state == 2) {
					this.owner.popup.getClass();
					actionId = 6;
				} else if (this.owner.state == 3) {
					this.owner.popup.getClass();
					actionId = 7;
				} else {
					this.owner.popup.getClass();
					actionId = 8;
				}

				options.command = actionId;
				this.owner.popup.returnState = this.owner.state;
				this.owner.popup.nextState = this.owner.state;
				this.owner.state = 200;
				this.owner.applyState();
		}

	}

	private void confirmSelection() {
		int choice;
		if (this.hasCheckboxes) {
			// Passes to selectOption the first checked item among 0 to 2 whose index differs from
			// stored setting 0, or -1 when there is none.
			if (this.owner.state == 8) {
				choice = -1;
				byte current = PduTables.getSetting((byte)0);
				if (this.checked[0]) {
					this.owner.getClass();
					if (current != 0) {
						choice = 0;
						this.owner.selectOption((byte)choice);
						return;
					}
				}

				if (this.checked[1]) {
					this.owner.getClass();
					if (current != 1) {
						choice = 1;
						this.owner.selectOption((byte)choice);
						return;
					}
				}

				if (this.checked[2]) {
					this.owner.getClass();
					if (current != 2) {
						choice = 2;
					}
				}

				this.owner.selectOption((byte)choice);
			} else if (this.owner.state == 9) {
				// Stores the first checked index, or 3 when none of the first three is checked, as
				// setting 1, then returns to state 7.
				PduTables.setSetting((byte)1, (byte)(this.checked[0] ? 0 : (this.checked[1] ? 1 : (this.checked[2] ? 2 : 3))));
				this.owner.state = 7;
				this.owner.applyState();
			} else if (this.owner.state == 10) {
				// Choice 0, 1 or 2 sets keyTimeout to 400, 700 or 1000 and is saved as setting 10;
				// anything other than item 0 or 1 counts as 2.
				choice = this.checked[0] ? 0 : (this.checked[1] ? 1 : 2);
				PduTables.setSetting((byte)10, (byte)choice);
				PduTables.keyTimeout = choice == 0 ? (short)400 : (choice == 1 ? (short)700 : 1000);
				this.owner.state = 7;
				this.owner.applyState();
			} else if (this.owner.state == 6) {
				if (this.itemCount > 0) {
					// Reads entry selections[6] + 1 with readEntry(5, ...) and inserts its
					// payload, without the first byte, at the editor's scratch position.
					this.owner.session.readEntry((byte)5, (byte)(this.owner.selections[6] + 1));
					this.owner.editorScreen.insertChars(this.owner.editorScreen.scratchPos, this.owner.session.store.message.payload, 1, this.owner.session.store.message.payloadLength - 1);
				}

				this.owner.state = 100;
				this.owner.applyState();
			}
		} else {
			if (this.owner.state == 0) {
				// In the main list, item 0 opens state 100 at page 0, items 1 to 5 go straight to
				// session.openFolder, and item 6 opens state 7. Any higher item opens state 102 with
				// pendingIndex set to item - 1.
				if (this.selectedIndex + this.scrollOffset == 0) {
					this.owner.state = 100;
					this.owner.editorScreen.coreScreen = 0;
				} else if (this.selectedIndex + this.scrollOffset <= 5) {
					// Items 1 to 5 pass their index as both arguments to openFolder and return at
					// once, so applyState is not called here.
					this.owner.session.openFolder((byte)(this.selectedIndex + this.scrollOffset), (short)((byte)(this.selectedIndex + this.scrollOffset)));
					return;
				}

				if (this.selectedIndex + this.scrollOffset == 6) {
					this.owner.state = 7;
				} else if (this.selectedIndex + this.scrollOffset != 0) {
					this.owner.state = 102;
					this.owner.pendingIndex = (byte)(this.selectedIndex + this.scrollOffset - 1);
				}

				this.owner.applyState();
			} else if (this.owner.state >= 1 && this.owner.state <= 5) {
				if (this.itemCount > 0) {
					// pendingIndex keeps the source state; states 1, 2 and 4 lead to 102, and 3
					// and 5 lead to 100.
					this.owner.pendingIndex = (byte)this.owner.state;
					this.owner.state = this.owner.pendingIndex != 1 && this.owner.pendingIndex != 2 && this.owner.pendingIndex != 4 ? 100 : 102;
					this.owner.applyState();
				}
			} else if (this.owner.state == 7) {
				// Items 0 to 2 open states 8 to 10, item 3 runs runSettingsAction, and later items
				// open the popup with command 0, which leads back to state 7.
				if (this.selectedIndex + this.scrollOffset < 3) {
					this.owner.state = this.owner.state + this.selectedIndex + this.scrollOffset + 1;
					this.owner.applyState();
				} else if (this.selectedIndex + this.scrollOffset == 3) {
					this.owner.runSettingsAction();
				} else {
					byte[] message = new byte[]{126, -10, -16, -127, 123, -30, -127, -16, -33, -15, -93, 123, -100, -127, -50, -61, -21, 123, -120, -127, -44, 123, -82, -127, -88, -18, 123, -78, -23, -94, 85};
					this.owner.popup.message = message;
					PageRenderer options = this.owner.popup;
					this.owner.popup.getClass();
					options.command = 0;
					this.owner.popup.nextState = 7;
					this.owner.popup.returnState = this.owner.state;
					this.owner.state = 200;
					this.owner.applyState();
				}
			}
		}

	}

	/**
	 * In states below 1 or from 7 up, a mapped key 1 to 9 that is not above itemCount jumps to
	 * item key - 1, scrolling when that item lies past the visible rows. With 5 rows, key 8 gives
	 * selectedIndex 4 and scrollOffset 3. Without checkboxes the choice is confirmed at once.
	 */
	final void handleKey(int rawKey) {
		this.keyCode = (byte)this.owner.mapKey(rawKey);
		if (this.keyCode > 0 && this.keyCode < 10 && (this.owner.state < 1 || this.owner.state >= 7) && this.keyCode <= this.itemCount) {
			this.scrollOffset = 0;
			this.selectedIndex = (byte)(this.keyCode - 1);
			if (this.selectedIndex > this.visibleRows - 1) {
				this.selectedIndex = (byte)(this.visibleRows - 1);
				this.scrollOffset = this.keyCode - this.selectedIndex - 1;
			}

			this.saveSelection();
			if (this.hasCheckboxes) {
				this.selectAndRepaint();
			} else {
				this.paint();
				this.confirmSelection();
			}
		}

		// Codes 12 and 13 move; 16 and 18 confirm; 17 opens the menu, or goes to state 0 when the
		// list is empty; 21, and 10 outside state 0, go back; 19 opens the popup in states 1 to 4
		// when there are items and goes back otherwise.
		if (this.keyCode == 12) {
			this.handleAction((byte)0);
		} else if (this.keyCode == 13) {
			this.handleAction((byte)1);
		} else if (this.keyCode != 18 && this.keyCode != 16) {
			if (this.keyCode == 17 && this.itemCount > 0) {
				this.owner.openMenu();
			} else if (this.keyCode == 17) {
				this.owner.state = 0;
				this.owner.applyState();
			} else if (this.keyCode != 21 && (this.keyCode != 10 || this.owner.state == 0)) {
				if (this.keyCode == 19 && this.itemCount > 0 && this.owner.state >= 1 && this.owner.state < 5) {
					this.handleAction((byte)3);
				} else if (this.keyCode == 19) {
					this.handleAction((byte)2);
				}
			} else {
				this.handleAction((byte)2);
			}
		} else {
			this.confirmSelection();
		}

	}

	final void handlePointer(int x, int y) {
		if (x < this.left) {
			// Taps left of the list hit the scroll arrows, which are arrowSize tall at the top and
			// bottom of the list area. PduTables.topBarHeight shifts all y tests.
			if (y >= this.top + PduTables.topBarHeight && y < this.top + this.owner.arrowSize + PduTables.topBarHeight) {
				this.handleAction((byte)0);
			} else if (y < this.top + this.listHeight + PduTables.topBarHeight && y >= this.top + this.listHeight - this.owner.arrowSize + PduTables.topBarHeight) {
				this.handleAction((byte)1);
			}
		}

		// The strip below contentHeight holds the soft keys. The left one, softKeyWidth wide from
		// x 2, opens the menu or goes to state 0; the right one confirms.
		if (y >= this.owner.contentHeight + PduTables.topBarHeight) {
			if (x > 2 && x < 2 + this.owner.softKeyWidth) {
				if (this.itemCount > 0) {
					this.owner.openMenu();
				} else {
					this.owner.state = 0;
					this.owner.applyState();
				}
			} else if (x > this.width - this.owner.softKeyWidth - 2 && x < this.width - 2) {
				this.confirmSelection();
			}
		}

		if (x >= this.left && y >= this.top + PduTables.topBarHeight && y <= this.top + this.listHeight + PduTables.topBarHeight) {
			// Example: top 4, topBarHeight 20, rowHeight 20 and rowGap 1 make y 70 fall in row (70
			// - 24) / 21 = 2. A tap only picks a visible row and leaves scrollOffset as it is.
			int row = (y - (this.top + PduTables.topBarHeight)) / (this.rowHeight + this.rowGap);
			if (row < this.itemCount && row < this.visibleRows) {
				this.selectedIndex = (byte)row;
				this.saveSelection();
				if (this.hasCheckboxes) {
					this.selectAndRepaint();
				} else {
					this.confirmSelection();
				}
			}
		}

	}

	final void release() {
		// Frees the buffers through reset first, then drops the owner reference.
		this.reset();
		this.owner = null;
	}

	/**
	 * Synchronized with ensureImages and paint, so it clears only between paints.
	 */
	final synchronized void reset() {
		// Waits once for 100 ms if painting is still set, then clears the flag either way.
		if (this.painting) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}

		this.painting = false;
		this.backBuffer = null;
		this.graphics = null;
		this.offsets = null;
		this.data = null;
		this.backImage = null;
		this.itemImage = null;
		this.colorIds = null;
		this.values = null;
		this.checked = null;
		// Selection returns to the first item, so the next load starts at the top.
		this.scrollOffset = 0;
		this.selectedIndex = 0;
	}
}

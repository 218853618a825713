/*
 * A form for entering phone numbers and sending the owner's current message to them. build must
 * run first: it creates the commands, a phone-number field, a NumberListItem that collects added
 * numbers, and two MenuButtons, the first of which starts selected. The Add command appears on the
 * field only while it holds 11 or more characters. Adding and sending check numbers through
 * itemList.addNumber, and each failure shows a popup in state 202. A successful send clears the
 * message and moves on to the screen the editor came from; release undoes build.
 */
package ValvaRio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SendForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {
   TextField input;
   MenuButton sendButton;
   MenuButton addButton;
   NumberListItem itemList;
   Command sendCommand;
   Command backCommand;
   Command addCommand;
   AppScreen owner;

   public SendForm(AppScreen owner) {
      // The title is empty, and the form stays empty until build runs.
      super("");
      this.owner = owner;
   }

   final void build() {
      this.setCommandListener(this);
      this.setItemStateListener(this);
      // Encoded label text for the two MenuButtons; both slots are nulled once the buttons exist.
      byte[][] labels = new byte[][]{{126, -128, -90, -82, -127, -36, 123, -50, -77, -89, -94, -22}, {126, -128, -90, -82, -127, -36, 123, -58, -127, -94, -18}};
      this.sendCommand = new Command("Send", Command.OK, 0);
      this.addCommand = new Command("Add to list", Command.ITEM, 1);
      this.backCommand = new Command("Back", Command.BACK, 2);
      this.addCommand(this.sendCommand);
      this.addCommand(this.backCommand);
      // The field takes a phone number of at most 15 characters.
      this.input = new TextField("", "", 15, TextField.PHONENUMBER);
      this.input.setLayout(Item.LAYOUT_EXPAND);
      this.input.setItemCommandListener(this);
      this.itemList = new NumberListItem(this.owner);
      this.sendButton = new MenuButton(this.owner, labels[0]);
      this.addButton = new MenuButton(this.owner, labels[1]);
      // Because sendButton starts selected, protocolId defaults to 0 and sendMessage gets true.
      this.sendButton.select();
      this.append(this.input);
      this.append(this.itemList);
      this.append(this.sendButton);
      this.append(this.addButton);
      // An address already on owner.message fills the field; otherwise the field starts with "09".
      if (this.owner.message.address == null || this.owner.message.address.length() == 0) {
         this.input.setString("09");
      } else {
         this.input.setString(this.owner.message.address);
      }

      labels[1] = null;
      labels[0] = null;
   }

   /**
    * Shows the empty-recipient popup in state 202 with returnState 600; the add-error popups below
    * follow the same steps and also set itemList.errorCode back to -1.
    */
   private void showEmptyRecipient() {
      this.owner.refreshPending = false;
      byte[] message = new byte[]{126, -34, -65, -49, -127, 123, -78, -29, -127, -90, -22, 123, -94, -90, -16, -127, -50, -117, 123, -42, -25, -25, -93, -22, 123, -120, -15, -127, -32, 123, -90, -128, 123, -24, -128, -90, -94, 123, -42, -25, -15, -93, 77};
      this.owner.popup.message = message;
      this.owner.popup.returnState = 600;
      this.owner.state = 202;
      this.owner.canvas.clearScreen = true;
      this.owner.applyState();
   }

   private void showAddErrorZero() {
      this.owner.refreshPending = false;
      byte[] message = new byte[]{126, -46, -127, -34, -125, 123, -78, -29, -127, -90, -22, 123, -24, -128, -90, -94, 123, -78, -93, -22, 123, -74, -99, -15, -101, 123, -26, -15, -81, -117, 77};
      this.itemList.errorCode = -1;
      this.owner.popup.message = message;
      this.owner.popup.returnState = 600;
      this.owner.state = 202;
      this.owner.canvas.clearScreen = true;
      this.owner.applyState();
   }

   private void showAddErrorTwo() {
      this.owner.refreshPending = false;
      byte[] message = new byte[]{126, -78, -29, -127, -90, -22, 123, -24, -128, -90, -94, 123, -78, -93, -22, 123, -94, -90, 123, -34, -15, -81, -117, 123, -30, -23, -108, -23, -94, 123, -128, -82, -117, 77};
      this.itemList.errorCode = -1;
      this.owner.popup.message = message;
      this.owner.popup.returnState = 600;
      this.owner.state = 202;
      this.owner.canvas.clearScreen = true;
      this.owner.applyState();
   }

   private void showAddErrorOther() {
      this.owner.refreshPending = false;
      byte[] message = new byte[]{126, -128, -90, -82, -127, -36, 123, -50, -77, -89, -94, -22, 123, -120, -15, -127, -32, 123, -50, -45, -67, 123, -124, -21, 123, -30, -77, -115, -89, -42, -127, -28, 123, -20, -29, -89, -128, -22, 123, -128, -24, -36, 123, -30, -15, -81, -89, 123, -128, -82, -117, 77};
      this.itemList.errorCode = -1;
      this.owner.popup.message = message;
      this.owner.popup.returnState = 600;
      this.owner.state = 202;
      this.owner.canvas.clearScreen = true;
      this.owner.applyState();
   }

   /**
    * Unlike the add errors, this clears session.exitRequested and uses returnState 100.
    */
   private void showSendError() {
      this.owner.refreshPending = false;
      byte[] message = new byte[]{126, -116, -57, -93, -128, -94, 123, -100, -89, -24, -52, 123, -120, -15, -127, -32, 123, -124, -15, -79, 123, -128, -88, 123, -100, -93, 123, -30, -107, -127, -88, 123, -128, -90, -82, -127, -36, 123, -54, -15, -89, 123, -50, -77, -89, -94, -22, 123, -128, -82, -117, 77};
      this.owner.session.exitRequested = false;
      this.owner.popup.message = message;
      this.owner.popup.returnState = 100;
      this.owner.state = 202;
      this.owner.canvas.clearScreen = true;
      this.owner.applyState();
   }

   /**
    * Runs after a successful send. It clears and drops owner.message, resets the field and the
    * list, then picks the next screen from editorScreen.coreScreen.
    */
   private void sendMessage() {
      this.owner.editorScreen.resetFlags();
      this.owner.message.clear();
      this.owner.message = null;
      this.input.setString("09");
      // Each number (11 digits and a comma) put a new copy on top of the outbox.
      int copies = this.itemList.getNumbers().length() / 12;
      this.itemList.reset();
      if (this.owner.editorScreen.coreScreen >= 1 && this.owner.editorScreen.coreScreen <= 5) {
         // For coreScreen 3, or 2 while addingNumber is set, removes entry selections[coreScreen]
         // + 1; for 2 the index also skips the copies just added. Example: selection 0 with two
         // numbers sent removes entry 3.
         if (this.owner.addingNumber && this.owner.editorScreen.coreScreen == 2 || this.owner.editorScreen.coreScreen == 3) {
            this.owner.editing = true;
            this.owner.addingNumber = false;
            this.owner.session.removeEntry((byte)this.owner.editorScreen.coreScreen, (byte)(this.owner.selections[this.owner.editorScreen.coreScreen] + 1 + (this.owner.editorScreen.coreScreen == 2 ? copies : 0)), (short)this.owner.editorScreen.coreScreen);
            return;
         }

         // Other coreScreen values from 1 to 5 reopen that folder; any other value returns to
         // state 0.
         this.owner.session.openFolder((byte)this.owner.editorScreen.coreScreen, (short)this.owner.editorScreen.coreScreen);
      } else {
         this.owner.state = 0;
         this.owner.applyState();
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command.equals(this.sendCommand)) {
         // An empty list and an empty field together mean there is no recipient at all.
         if (this.itemList.getNumbers().length() == 0 && this.input.getString().length() == 0) {
            this.showEmptyRecipient();
            return;
         }

         // Text still in the field is added to the list before sending, unless it is only the "09"
         // prefix. A failed add aborts the send with the matching error message.
         if (this.input.getString().length() > 0 && !this.input.getString().equals("09") && !this.itemList.addNumber(this.input.getString())) {
            if (this.itemList.errorCode == 0) {
               this.showAddErrorZero();
               return;
            }

            if (this.itemList.errorCode == 2) {
               this.showAddErrorTwo();
               return;
            }

            this.showAddErrorOther();
            return;
         }

         // The field is reset before sending, so it shows only "09" even when the send fails.
         this.input.setString("09");
         if (this.itemList.getNumbers().length() > 0) {
            this.owner.message.text = this.itemList.getNumbers();
            this.owner.message.valid = true;
            // protocolId is 0 when sendButton is selected and 1 otherwise; the same choice is
            // passed to sendMessage as its flag.
            this.owner.message.protocolId = this.sendButton.isSelected() ? (byte)0 : (byte)1;
            this.owner.session.sendMessage(this.owner.message, this.sendButton.isSelected());
            // An exitRequested flag still set after sendMessage is treated as a failure.
            if (!this.owner.session.exitRequested) {
               this.sendMessage();
            } else {
               this.showSendError();
            }

            return;
         }

         // Reached when the list is still empty after the add step, for example when the field
         // held only "09".
         this.showEmptyRecipient();
      } else if (command.equals(this.backCommand)) {
         // Going back clears addingNumber and returns to state 100 without sending.
         this.owner.addingNumber = false;
         this.owner.state = 100;
         this.owner.applyState();
      }

   }

   public final void commandAction(Command command, Item item) {
      if (command.equals(this.addCommand)) {
         // Adds the field's number to the list; on success the field goes back to "09", and on
         // failure the popup matching itemList.errorCode is shown.
         if (this.itemList.addNumber(this.input.getString())) {
            this.input.setString("09");
         } else {
            if (this.itemList.errorCode == 0) {
               this.showAddErrorZero();
               return;
            }

            if (this.itemList.errorCode == 2) {
               this.showAddErrorTwo();
               return;
            }

            this.showAddErrorOther();
         }
      }

   }

   public final void itemStateChanged(Item item) {
      if (item.equals(this.input)) {
         // Removing and then re-adding keeps at most one Add command on the field, present only at
         // 11 or more characters.
         this.input.removeCommand(this.addCommand);
         if (this.input.getString().length() >= 11) {
            this.input.addCommand(this.addCommand);
         }
      }

   }

   final void release() {
      // Undoes build: detaches the commands, releases both buttons, disposes of the list and
      // empties the form; the null checks skip parts that are already released.
      this.owner.addingNumber = false;
      if (this.input != null) {
         this.input.removeCommand(this.addCommand);
         this.input = null;
      }

      if (this.sendButton != null) {
         this.sendButton.release();
         this.addButton.release();
         this.addButton = null;
         this.sendButton = null;
      }

      if (this.itemList != null) {
         this.itemList.dispose();
         this.itemList = null;
      }

      this.removeCommand(this.sendCommand);
      this.removeCommand(this.backCommand);
      this.deleteAll();
      this.addCommand = null;
      this.backCommand = null;
      this.sendCommand = null;
   }
}

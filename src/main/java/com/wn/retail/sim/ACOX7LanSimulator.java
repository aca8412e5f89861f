package com.wn.retail.sim;

import com.wn.retail.jpos113base.comm.WeightGridLayoutS;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Simulator for the X7 portal scanner connected via LAN.
 */
public class ACOX7LanSimulator extends PortalSimulatorBase
{
  private static final long serialVersionUID = 1L;
  public static final String SVN_REVISION = "$Revision: 4078 $";
  public static final String SVN_DATE = "$LastChangedDate:: 2010-10-25 11:59:25#$";
  
  //constant value for Portal implementation on X7
  public static final int messageID = 1;
  /**
   * Length of the message-length field. Every message starts with a 1-byte event type and then
   * this 4-byte length, so each length value counts the bytes after the first 5.
   */
  public static final int messLength = 4;
  public static final int itemIDLen = 4;
  public static final int picIDLen = 4;
  public static final int itemType = 2;
  /**
   * Event type bytes are sent as the first byte of each message. The hex in each comment is the
   * ASCII value of the character.
   */
  public static final byte itemEvent = 'I'; //49H
  public static final byte labelData = 'B'; //42H
  public static final byte imageData = 'P'; //50H
  public static final byte itemLocat = 'L'; //4CH 
  public static final byte itemVolume = 'V'; //56H
  public static final byte itemTrack = 'T'; //54H
  public static final byte excepEvent = 'E'; //45H 
  public static final byte faultEvent = 'F'; //46H 
  public static final byte triggEvent = 'W'; //57H 
  public static final byte ackEvent = 'A'; //41H ack signal needed      
  
  // ###########################################################
  String eventType[] = {
  		" 1x Barcode & 1x Picture", " 1x Barcode & No Picture",
  		" 2x Barcode & 1x Picture", " No Barcode & 1x Picture",
  		" 1x BarcodeSuppl & 1 Picture",
  		" Exception Event", " Fault Event",
  		" Trigger Event", " Only Item Event"};
 static final int EVENT_LENGTH = 6;
  
  /**
   * Index 4 ("Infinite") is tested by index in sendEventLoop, so keep it at that position. The box
   * is editable, and any other entry must parse as an int.
   */
  String count[] = {"10", "50", "100", "500", "Infinite",};
  JComboBox cmbEvent = new JComboBox(eventType);
  JComboBox cmbCount = new JComboBox(count);
  JButton btnSendEvent = new JButton("send message");
  JButton btnSendEventLoop = new JButton("Start send message in a loop");

  String lblStatePrefix = "<html><h1><font color=blue>Message:";
  
  JLabel lblState = new JLabel(lblStatePrefix);

  /**
   * Constructor
   */
  public ACOX7LanSimulator()
  {
    // With no host frame, FatherFrame stays null; that is the standalone case used by main.
    this(null);
  }



  /**
   * Constructor
   *
   * @param Frm host Form, if we are an AppPlugIn
   */
  public ACOX7LanSimulator(JFrame Frm)
  {
    super();
    FatherFrame = Frm;
  }



  /**
   * file version
   */
  public static final String VERSION =
      SVN_REVISION.substring(SVN_REVISION.indexOf(" "), SVN_REVISION.lastIndexOf(" ")).trim();
  /**
   * file date
   */
  public static final String DATE =
      SVN_DATE.substring(SVN_DATE.indexOf(" "), SVN_DATE.lastIndexOf(" ")).trim();
  /**
   * full program name
   */
  public static final String PRG_NAME = "X7-Simulator";

  // #########################################################
  // Methods specific to X7 Simulatro from here
  // #########################################################

  public static byte[] intToByteArray(int value)
	// Converts value into 4 bytes, byte order = big endian (MSB first)
		{
		    // Example: 12234 (0x2FCA) becomes {0x00, 0x00, 0x2F, 0xCA}. The unsigned shift keeps
		    // negative values from sign-filling the high bytes.
		    byte[] b = new byte[4];
		    for (int i = 0; i < 4; i++) {
		        int offset = (b.length - 1 - i) * 8;
		        b[i] = (byte) ((value >>> offset) & 0xFF); //byte array has length of 4 Bytes
		    }
		    return b;
		}
  
  /**
   * Only the low 16 bits survive, so values above 65535 wrap. Example: 10 becomes {0x00, 0x0A}.
   */
  public static byte[] intTo2ByteArray(int value)
	// Converts the lower 2 bytes of value, byte order = big endian (MSB first)
		{
		    byte[] b = new byte[2];
		    for (int i = 0; i < 2; i++) {
		        int offset = (b.length - 1 - i) * 8;
		        b[i] = (byte) ((value >>> offset) & 0xFF); //byte array has length of 2 Bytes
		    }
		    return b;
		}

  /**
   * Reads the whole file into one array. It throws if the file reports more than Integer.MAX_VALUE
   * bytes, or if it ends before the reported length is read.
   */
  public static byte[] getBytesFromFile(File file) throws IOException {
      InputStream ins = new FileInputStream(file);
      long length = file.length();
      
      // Create the byte array to hold the data
      if (length > Integer.MAX_VALUE) {
          throw new IOException("Image file too large " + file.getName());
      }
      byte[] jpgField = new byte[(int)length];
   
      int offset = 0;
      int numRead = 0;
      // read may return fewer bytes than asked, so this loops until the array is full or read
      // returns -1 at end of file.
      while (offset < jpgField.length
             && (numRead=ins.read(jpgField, offset, jpgField.length-offset)) >= 0) {
          offset += numRead;
      }

      if (offset < jpgField.length) {
          throw new IOException("Could not completely read file "+file.getName());
      }
      ins.close();
      return jpgField;
  }
  
  /**
   * Build the GUI.
   */
  @Override public void buildGUI()
  {
    // first create standardized base GUI
    JPanel pBase = super.buildBaseGUI();

    // then add controls specific for this device
    JPanel p = new JPanel(new WeightGridLayoutS(10, 10));
    // Vertical split, so the device controls sit above the base list instead of beside it.
    splMain1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, p, pBase);
    // we want to have control panel and list on top of each other here
    // instead of side by side as in super.buildBaseGUI()

    // use WeightGridLayoutS
    setLayout(new WeightGridLayoutS(1, 1));
    add(splMain1);

    JLabel l = new JLabel("<html><h1>**  X7 Portal Scanner LAN **");
    p.add(l, "x=1 y=0 xs=10 ys=2");
    l.setToolTipText("<html>This Simulator program simulates the <b>X7 Portal Scanner via LAN </b>" +
        "<br><br>This device send some message situation of a Portal Scanner" +
        "<br>You may choice a message type and press the <i>'send message'</i> button" +
        "<br><br>Commands received from Host, will be repeated typically from the simulator" +
        "<br>");

    Font fnt = new Font("Arial", Font.BOLD, 14);

    p.add(new JLabel("<html><h3>Current message type"), "x=0 y=2 xs=5 ys=2 ia=5");
    p.add(cmbEvent, "x=3 y=2 xs=4 ys=2 ia=5");
    cmbEvent.setFont(fnt);
    cmbEvent.setEditable(false);
    cmbEvent.setToolTipText("<html>Select the current message type to be send to the Host<br> you can choose several situation maybe readed by the X7 scanner.<br>");

    p.add(btnSendEvent, "x=0 y=4 xs=10 ys=2 ia=2");
    btnSendEvent.setToolTipText("<html>Press here to send the currently selected message to the JavaPOS Device Service.");
    btnSendEvent.addActionListener(new ActionListener()
    { // send the selected message once
      @Override
      public void actionPerformed(ActionEvent e)
      {
        sendEvent();
      }
    });
    
    p.add(btnSendEventLoop, "x=0 y=6 xs=7 ys=2");
    btnSendEventLoop.setToolTipText("<html>Start loop to send the message.");
    btnSendEventLoop.addActionListener(new ActionListener()
    { // send the selected message in a loop
      @Override
      public void actionPerformed(ActionEvent e)
      {
        PortalSimulatorBase.trace("LOOP started....");
        showLooping();
        // Runs in its own thread so the pauses between sends do not block the event thread.
        new Thread() { @Override public void run() { sendEventLoop(); } }.start();
       
      }
    });
    p.add(cmbCount, "x=8 y=6 xs=2 ys=2");
    cmbCount.setEditable(true);
    cmbCount.setToolTipText("<html>Count of looping.");
    
    btnSendEvent.setFont(fnt);
    btnSendEventLoop.setFont(fnt);

    p.add(lblState, "x=0 y=8 xs=10 ys=2");

    p.setMinimumSize(new Dimension(100, 200));
    pBase.setMinimumSize(new Dimension(100, 200));
    setTooltipTimeout();
  } // end buildGUI



  /**
   * The content of incoming data is ignored. Every received buffer gets the same list entry.
   */
  @Override public void receiveData(byte[] b, int len)
  { // called when data received from the JavaPOS Device Service
    addListItem(itemType, "?? Unkown command.");
  } //receiveData


  void sendEvent()
  {
	  // The combo index picks the switch case directly, so the order of eventType must match cases
	  // 0 to 8.
	  int theEvent = cmbEvent.getSelectedIndex();
	  String theEventText = (String)  cmbEvent.getSelectedItem();

	  trace("selected Message >> "+ theEventText +" << index: "+theEvent);

	  byte[] b;
	  byte[] bt;
	  int i = 0;

	  // [...] MESSAGE LENGTH: event type bits + itemID bits:
	  int ml = 0; 
	  // The same itemID goes into the item, label and trigger messages, and one imageID goes into
	  // the label and image messages, so the receiver can tie them together.
	  int itemID = 12234; 
	  int imageID = 34550; 

	  // [...] BARCODE: 1.byte: 5D (]) AIM Code ID Char 
	  // 2.byte: 43 (C) Modifier Character for Interface EAN
	  // 3.byte: 0x00 Spare byte: always 0x00
	  byte barcode0[] = new byte[]{ 93, 67, 00, 67, 111, 100, 101, 49, 50, 56};
	  // Used only by case 4. All other label messages send barcode0.
	  byte barcode2[] = new byte[]{ 93, 69, 48, 49, 50, 51, 52, 53, 54, 55, 93, 69, 49, 49, 50};
	  // Its length (9) must equal the message-length byte written in case 5.
	  byte exceptionText[] = new byte[] {69, 120, 99, 101, 112, 116, 105, 111, 110}; // Exception Message                
	  // Its length (5) plus 5 for the fault number and space must equal the fault length written
	  // in case 6.
	  byte faultText[] = new byte[] {70, 97, 117, 108, 116}; // Fault Message
	  
	  byte picture[] = null;
      int fileLength = 0;
	  switch (theEvent)
	  {
	  case 0: // 1x Item Event + 1 Barcode + 1 Picture

		  
		  // [...] ITEM EVENT: 1.Byte event type to determine event (0x49)
		  // Bytes 2-5: message length
		  // Bytes 6-9: transferred Item ID 
		  // Byte 10: 0x42: label data 
		  // Byte 11: counter (how many labels are transferred)
		  // byte 12: 0x50: image data
		  // byte 13: counter (how many images are transferred)
		  b = new byte[13];

		  // The item event body is 4 bytes item ID plus 4 bytes of type/counter pairs, so ml = 8 =
		  // 13 - 5.
		  ml = 8;
		  i = 0;
		  b[i++] = itemEvent;
		  trace("item message length: "+ml+" itemID: "+itemID);
		  
		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //Byte 10: 0x42: label data 
		  b[i++] = labelData;

		  //Byte 11: counter (how many labels are transferred)
		  b[i++] = 1;
		  
		  //Byte 12: 0x50: image data
		  b[i++] = imageData;

		  //Byte 13: counter (how many images are transferred)
		  b[i++] = 1;
		  
		  trace("Item Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  // The item event goes first because it announces how many label and image messages
		  // follow. Those counts must match what this case actually sends next.
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

		  // [...] BARCODE EVENT: 1.Byte event type to determine event (0x42)
		  // Bytes 2-5: message length
		  // Bytes 6-9: transferred Item ID 
		  // Bytes 10-13: transferred Image ID
		  // byte 14: number of supplementary barcodes
		  // byte 15: local supplementary barcode ID
		  // bytes 16-17: Barcode length
		  // byte 18++: The barcode
		  b = new byte[17+barcode0.length];
		  // Example with barcode0 (10 bytes): ml = 4 + 4 + 4 + 10 = 22, which is b.length (17 + 10
		  // = 27) minus the 5 header bytes.
		  ml = itemIDLen + picIDLen + 4 + barcode0.length; //4 Bytes for the supplementary bytes and the barcode length
		  i = 0;
		  b[i++] = labelData;
		  trace("label message length: "+ml+" itemID: "+itemID+" imageID: "+imageID);
		  
		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the imageID
		  bt = intToByteArray(imageID);
		  for (int j = 0; j < picIDLen; j++)
			  b[i++] = bt[j];

		  //1 Byte for the number of supplementary barcodes defined as 0x01
		  b[i++] = 1;
		  
		  //1 Byte for the local supplementary barcode ID
		  b[i++] = 0;
		  
		  //2 Bytes Barcode length 
		  bt = intTo2ByteArray(barcode0.length);
		  for (int j = 0; j < 2; j++)
			  b[i++] = bt[j];
		  trace("barcode length "+barcode0.length);
		  
          //Appending barcode bytes
		  System.arraycopy(barcode0,0,b, i, barcode0.length);
		  
		  trace("Label message: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);
	      
		  
		  fileLength = 0;
		   try {
			  // Relative path, resolved against the working directory. The file is read again on
			  // every send.
			  File fl = new File("ueyePicture.jpg");  
			  picture = getBytesFromFile(fl);
			  fileLength = picture.length;
		       }catch (IOException ie) 
			  {
			    // On a read failure, picture stays null and fileLength stays 0, so an image message
			    // with only its header is still sent.
			    trace("error imageFile "+ie.getMessage());
			  } // try...
		 
		// [...] IMAGE EVENT: 1.Byte event type to determine event (0x50)
		// Bytes 2-5: message length (Image ID length + header length + image length)
		// Bytes 6-9: transferred Image ID 
		// Bytes 10-11: Internal image header, (2 Bytes)
		// following bytes: image data - compressed image
		b = new byte[11+fileLength];
		// The 4-byte image ID is counted with itemIDLen, since both fields are 4 bytes. Example:
		// with no picture file, ml = 6 and b.length = 11.
		ml = itemIDLen + 2 + fileLength; //2 Bytes for identifer additional to the image
		i = 0;
		b[i++] = imageData;
		trace("label message length: "+ml+" imageID: "+imageID+" File length: "+fileLength);

		//4 Bytes for the message length
		bt = intToByteArray(ml);
		for (int j = 0; j < messLength; j++)
		  b[i++] = bt[j];


		//4 Bytes for the imageID
		bt = intToByteArray(imageID);
		for (int j = 0; j < picIDLen; j++)
		  b[i++] = bt[j];
   
		//2 Bytes for the internal image header
		b[i++] = 0;
		b[i++] = 0;
        
		// no image data if the picture file could not be read
		if (picture != null)
		  System.arraycopy(picture,0,b, i, fileLength);

		// Traces only the header part, because the image bytes would flood the trace.
		trace("Image message(without pic): "+transformFromByteArray2(b,0,b.length-fileLength));
		addListItem('G', "Send message: "+transformFromByteArray2(b));
		sendData(b);
      
        lblState.setText(lblStatePrefix+"  "+theEventText);
		  
		  break;
	  // This case sends no image message, so the item event's image counter is 0.
	  case 1: // 1x Item Event + 1 Barcode + 0 Picture
		  b = new byte[13];
		  ml = 8;
		  i = 0;
		  b[i++] = itemEvent;
		  trace("item message length: "+ml+" itemID: "+itemID);
		  
		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //Byte 10: 0x42: label data 
		  b[i++] = labelData;

		  //Byte 11: counter (how many labels are transferred)
		  b[i++] = 1;
		  
		  //Byte 12: 0x50: image data
		  b[i++] = imageData;

		  //Byte 13: if 0: no image will be transferred
		  b[i++] = 0;
		  
		  trace("Item Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

		  // [...] BARCODE EVENT: 1.Byte event type to determine event (0x42)
		  // Bytes 2-5: message length
		  // Bytes 6-9: transferred Item ID 
		  // Bytes 10-13: transferred Image ID
		  // byte 14: number of supplementary barcodes
		  // byte 15: local supplementary barcode ID
		  // bytes 16-17: Barcode length
		  // byte 18++: The barcode
		  b = new byte[17+barcode0.length];
		  ml = itemIDLen + picIDLen + 4 + barcode0.length; //4 Bytes for the supplementary bytes and the barcode length
		  i = 0;
		  b[i++] = labelData;
		  // imageID is local, so setting it to 0 only affects this call. The other cases still
		  // start from 34550.
		  imageID = 0;
		  trace("label message length: "+ml+" itemID: "+itemID+" imageID: "+imageID);


		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the imageID
		  bt = intToByteArray(imageID);
		  for (int j = 0; j < picIDLen; j++)
			  b[i++] = bt[j];

		  //1 Byte for the number of supplementary barcodes defined as 0x01
		  b[i++] = 1;
		  
		  //1 Byte for the local supplementary barcode ID
		  b[i++] = 0;
		  
		  //2 Bytes Barcode length 
		  bt = intTo2ByteArray(barcode0.length);
		  for (int j = 0; j < 2; j++)
			  b[i++] = bt[j];
		  trace("barcode length "+barcode0.length);
		  
         //Appending barcode bytes
		  System.arraycopy(barcode0,0,b, i, barcode0.length);

		  trace("Label message: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

		  break;
	  // The label counter here is 2, so exactly two label messages must follow before the image.
	  case 2: // 1x Item Event + 2 Barcodes + 1 Picture
		  b = new byte[13];
		  ml = 8;
		  i = 0;
		  //first byte is an 'I' which signals an Item Event
		  b[i++] = itemEvent;
		  trace("item message length: "+ml+" itemID: "+itemID);
		  
		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //Byte 10: 0x42: label data 
		  b[i++] = labelData;

		  //Byte 11: counter (how many labels are transferred)
		  b[i++] = 2;
		  
		  //Byte 12: 0x50: image data
		  b[i++] = imageData;

		  //Byte 13: counter (how many images are transferred)
		  b[i++] = 1;
		  
		  trace("Item Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

		  // [...] BARCODE EVENT: 1.Byte event type to determine event (0x42)
		  // Bytes 2-5: message length
		  // Bytes 6-9: transferred Item ID 
		  // Bytes 10-13: transferred Image ID
		  // byte 14: number of supplementary barcodes
		  // byte 15: local supplementary barcode ID
		  // bytes 16-17: Barcode length
		  // byte 18++: The barcode
           
		  b = new byte[17+barcode0.length];
		  // The same buffer is reused for both label messages. i is reset and every byte rewritten
		  // each pass, so both messages are identical.
		  for(int ii =0;ii<2;ii++)
		   { 
			  ml = itemIDLen + picIDLen + 4 + barcode0.length; //4 Bytes for the supplementary bytes and the barcode length
			  i = 0;
			  b[i++] = labelData;
			  trace("label message length: "+ml+" itemID: "+itemID+" imageID: "+imageID);
			  
			  //4 Bytes for the message length
			  bt = intToByteArray(ml);
			  for (int j = 0; j < messLength; j++)
				  b[i++] = bt[j];

			  //4 Bytes for the itemID
			  bt = intToByteArray(itemID);
			  for (int j = 0; j < itemIDLen; j++)
				  b[i++] = bt[j];

			  //4 Bytes for the imageID
			  bt = intToByteArray(imageID);
			  for (int j = 0; j < picIDLen; j++)
				  b[i++] = bt[j];

			  //1 Byte for the number of supplementary barcodes defined as 0x01
			  b[i++] = 1;
			  
			  //1 Byte for the local supplementary barcode ID
			  b[i++] = 0;
			  
			  //2 Bytes Barcode length 
			  bt = intTo2ByteArray(barcode0.length);
			  for (int j = 0; j < 2; j++)
				  b[i++] = bt[j];
			  trace("barcode length "+barcode0.length);
			  
	         //Appending barcode bytes
			  System.arraycopy(barcode0,0,b, i, barcode0.length);
			  
			  trace("Label message: "+transformFromByteArray2(b));
			  addListItem('G', "Send message: "+transformFromByteArray2(b));
			  sendData(b);
			  lblState.setText(lblStatePrefix+"  "+theEventText);
		      
		   }
		  
		    fileLength = 0;
		   try {
			  File fl = new File("ueyePicture.jpg");  
			  picture = getBytesFromFile(fl);
			  fileLength = picture.length;
		       }catch (IOException ie) 
			  {
			    trace("error imageFile "+ie.getMessage());
			  } // try...
		 
		// [...] IMAGE EVENT: 1.Byte event type to determine event (0x50)
		// Bytes 2-5: message length (Image ID length + header length + image length)
		// Bytes 6-9: transferred Image ID 
		// Bytes 10-11: Internal image header, (2 Bytes)
		// following bytes: image data - compressed image
		b = new byte[11+fileLength];
		ml = itemIDLen + 2 + fileLength; //2 Bytes for identifer additional to the image
		i = 0;
		b[i++] = imageData;
		trace("label message length: "+ml+" imageID: "+imageID+" File length: "+fileLength);

		//4 Bytes for the message length
		bt = intToByteArray(ml);
		for (int j = 0; j < messLength; j++)
		  b[i++] = bt[j];


		//4 Bytes for the imageID
		bt = intToByteArray(imageID);
		for (int j = 0; j < picIDLen; j++)
		  b[i++] = bt[j];
        
		//2 Bytes for the internal image header
		b[i++] = 0;
		b[i++] = 0;
        
		// no image data if the picture file could not be read
		if (picture != null)
		  System.arraycopy(picture,0,b, i, fileLength);
		
		trace("Image message(without pic): "+transformFromByteArray2(b,0,b.length-fileLength));
		addListItem('G', "Send message: "+transformFromByteArray2(b));
		sendData(b);
      
        lblState.setText(lblStatePrefix+"  "+theEventText);
		  
		  break;
	  // The label counter is 0 and no label message is sent; only the image message follows the
	  // item event.
	  case 3: // 1x Item Event + 0 Barcode + 1 Picture
		  b = new byte[13];
		  ml = 8;
		  i = 0;
		  b[i++] = itemEvent;
		  trace("item message length: "+ml+" itemID: "+itemID);

		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //Byte 10: 0x42: label data 
		  b[i++] = labelData;

		  //Byte 11: counter (how many labels are transferred)
		  b[i++] = 0;
		  
		  //Byte 12: 0x50: image data
		  b[i++] = imageData;

		  //Byte 13: counter (how many images are transferred)
		  b[i++] = 1;
		  
		  trace("Item Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

		  //Send image
		    fileLength = 0;
		   try {
			  File fl = new File("ueyePicture.jpg");  
			  picture = getBytesFromFile(fl);
			  fileLength = picture.length;
		       }catch (IOException ie) 
			  {
			    trace(".error imageFile"+ie.getMessage());
			  } // try...
		 
		// [...] IMAGE EVENT: 1.Byte event type to determine event (0x50)
		// Bytes 2-5: message length (Image ID length + header length + image length)
		// Bytes 6-9: transferred Image ID 
		// Bytes 10-11: Internal image header, (2 Bytes)
		// following bytes: image data - compressed image
		b = new byte[11+fileLength];
		ml = itemIDLen + 2 + fileLength; //2 Bytes for identifer additional to the image
		i = 0;
		b[i++] = imageData;
		trace("image message length: "+ml+" imageID: "+imageID+" File length: "+fileLength);

		//4 Bytes for the message length
		bt = intToByteArray(ml);
		for (int j = 0; j < messLength; j++)
		  b[i++] = bt[j];


		//4 Bytes for the imageID
		bt = intToByteArray(imageID);
		for (int j = 0; j < picIDLen; j++)
		  b[i++] = bt[j];
     
		//2 Bytes for theinternal image header
		b[i++] = 0;
		b[i++] = 0;
     
		  // no image data if the picture file could not be read
		  if (picture != null)
		    System.arraycopy(picture,0,b, i, fileLength);
		  trace("Image message(without pic): "+transformFromByteArray2(b,0,b.length-fileLength));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);
		  
		  break;
	   case 4: // 1x Item Event + 1 Barcode with supplement + 1 Picture
		  b = new byte[13];
		  ml = 8;
		  i = 0;
		  b[i++] = itemEvent;
		  trace("item message length: "+ml+" itemID: "+itemID);
		  
		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //Byte 10: 0x42: label data 
		  b[i++] = labelData;

		  //Byte 11: counter (how many labels are transferred)
		  b[i++] = 1;
		  
		  //Byte 12: 0x50: image data
		  b[i++] = imageData;

		  //Byte 13: counter (how many images are transferred)
		  b[i++] = 1;
		  
		  trace("Item Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

		  // [...] BARCODE EVENT: 1.Byte event type to determine event (0x42)
		  // Bytes 2-5: message length
		  // Bytes 6-9: transferred Item ID 
		  // Bytes 10-13: transferred Image ID
		  // byte 14: number of supplementary barcodes
		  // byte 15: local supplementary barcode ID
		  // bytes 16-17: Barcode length
		  // byte 18++: The barcode
		  b = new byte[17+barcode2.length];
		  ml = itemIDLen + picIDLen + 4 + barcode2.length; //4 Bytes for the supplementary bytes and the barcode length
		  i = 0;
		  b[i++] = labelData;
		  trace("label message length: "+ml+" itemID: "+itemID+" imageID: "+imageID);

		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the imageID
		  bt = intToByteArray(imageID);
		  for (int j = 0; j < picIDLen; j++)
			  b[i++] = bt[j];

		  //1 Byte for the number of supplementary barcodes defined as 0x01
		  b[i++] = 1;
		  
		  //1 Byte for the local supplementary barcode ID
		  b[i++] = 0;
		  
		  //2 Bytes Barcode length 
		  bt = intTo2ByteArray(barcode2.length);
		  for (int j = 0; j < 2; j++)
			  b[i++] = bt[j];
		  trace("barcode length "+barcode2.length);
		  
          //Appending barcode bytes
		  System.arraycopy(barcode2,0,b, i, barcode2.length);
		  
		  trace("Label message: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);
		  fileLength = 0;
		    try {
			      File fl = new File("ueyePicture.jpg");  
			      picture = getBytesFromFile(fl);
			      fileLength = picture.length;
		        }catch (IOException ie) 
			       {
			        trace("error imageFile "+ie.getMessage());
			       } // try...
		 
		// [...] IMAGE EVENT: 1.Byte event type to determine event (0x50)
		// Bytes 2-5: message length (Image ID length + header length + image length)
		// Bytes 6-9: transferred Image ID 
		// Bytes 10-11: Internal image header, (2 Bytes)
		// following bytes: image data - compressed image
		b = new byte[11+fileLength];
		ml = itemIDLen + 2 + fileLength; //2 Bytes for identifer additional to the image
		i = 0;
		b[i++] = imageData;
		trace("label message length: "+ml+" imageID: "+imageID+" File length: "+fileLength);

		//4 Bytes for the message length
		bt = intToByteArray(ml);
		for (int j = 0; j < messLength; j++)
		  b[i++] = bt[j];


		//4 Bytes for the imageID
		bt = intToByteArray(imageID);
		for (int j = 0; j < picIDLen; j++)
		  b[i++] = bt[j];
       
		//2 Bytes for the internal image header
		b[i++] = 0;
		b[i++] = 0;
       
		// no image data if the picture file could not be read
		if (picture != null)
		  System.arraycopy(picture,0,b, i, fileLength);

		trace("Image message(without pic): "+transformFromByteArray2(b,0,b.length-fileLength));
		addListItem('G', "Send message: "+transformFromByteArray2(b));
		sendData(b);
     
       lblState.setText(lblStatePrefix+"  "+theEventText);
		  break;
		
	  case 5: //Exception Event
		   // 17 bytes = 5 header + ID + severity + text length + 9 text bytes. That is why the
		   // length field is 12.
		   b = new byte[17];
		   i = 0;
		  //first byte is an 'E' which signals an Exception Event
		  b[i++] = excepEvent;
		  //Bytes 2-5: message length 
		  b[i++] = 0;
		  b[i++] = 0; 
		  b[i++] = 0; 
		  b[i++] = 12;  
		  
		  //Byte 6:  exception ID
		  b[i++] = 85;
		  
		  //Byte 7: severance
		  b[i++] = 0;
		  
		  //Byte 8: msg length of exc msg
		  b[i++] = 9;
		  
		  // Byte 9++: exception message
		  System.arraycopy(exceptionText,0,b, i, exceptionText.length);
		  
		  trace("Exception Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  lblState.setText(lblStatePrefix+"  "+theEventText);

	      break;
	  
	  case 6: //Fault Event
		   // 18 bytes = 5 header + severity + 2 length bytes + 4 number digits + space + 5 text
		   // bytes. That is why the length field is 13.
		   b = new byte[18];
		   i = 0;
		  //first byte is an 'F' which signals a Fault Event
		  b[i++] = faultEvent;
		 
		  //Bytes 2-5: message length 
		  b[i++] = 0; 
		  b[i++] = 0; 
		  b[i++] = 0; 
		  b[i++] = 13;  
		  
		  //Byte 6:  severance 0 (fatal)
		  b[i++] = 0;
		  
		  //Bytes 7-8: length of fault number, space and fault msg
		  b[i++] = 0;
		  b[i++] = 10;
		  
		  //Bytes 9-12: fault number 0103 as text, then a space
		  System.arraycopy("0103 ".getBytes(),0,b, i, 5);
		  i += 5;
		  
		  // Byte 14++: fault message
		  System.arraycopy(faultText,0,b, i, 5);
		  
		  trace("Fault Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  
		  lblState.setText(lblStatePrefix+"  "+theEventText);

	      break;
		  
	  case 7: //Trigger Event
		   // 10 bytes = 5 header + 4-byte item ID + 1 mode byte. That is why the length field is
		   // 5.
		   b = new byte[10];
		   i = 0;
	       b[i++] = triggEvent; // Byte 1: event type
	  
	       b[i++] = 0; //Bytes 2-5: message length               
	       b[i++]= 0; 
           b[i++]= 0; 
           b[i++]= 5; 
  
	       // Bytes 6-9: Item ID // Byte 10: Trigger mode: enable ('E') or disable ('D')
           byte[] bt1 = intToByteArray(itemID);
           for (int j = 0; j < itemIDLen; j++)
        	   b[i++] = bt1[j];
           
		   // Last byte, so i is not advanced. 68 is ASCII 'D' (disable).
		   b[i]= 68; //D
           
		  trace("Fault Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  
		  lblState.setText(lblStatePrefix+"  "+theEventText);

	      break;		
		  
	   // Both counters are 0, so only this item event is sent, with nothing following it.
	   case 8: // 1x Item Event + 0 Barcode + 0 Picture
		  b = new byte[13];
		  ml = 8;
		  i = 0;
		  b[i++] = itemEvent;
		  trace("item message length: "+ml+" itemID: "+itemID);
		  
		  //4 Bytes for the message length
		  bt = intToByteArray(ml);
		  for (int j = 0; j < messLength; j++)
			  b[i++] = bt[j];

		  //4 Bytes for the itemID
		  bt = intToByteArray(itemID);
		  for (int j = 0; j < itemIDLen; j++)
			  b[i++] = bt[j];

		  //Byte 10: 0x42: label data 
		  b[i++] = labelData;

		  //Byte 11: counter (how many labels are transferred)
		  b[i++] = 0;
		  
		  //Byte 12: 0x50: image data
		  b[i++] = imageData;

		  //Byte 13: counter (how many images are transferred)
		  b[i++] = 0;
		  
		  trace("Item Event: "+transformFromByteArray2(b));
		  addListItem('G', "Send message: "+transformFromByteArray2(b));
		  sendData(b);
		  
		  lblState.setText(lblStatePrefix+"  "+theEventText);
		
		  break;
	  // Reached only if the combo index is outside 0 to 8.
	  default:
		  trace("test case not yet implemented");
	  
	  } // switch (theEvent)

  } // sendEvent



  void showLooping()
  {
	        addListItem('G', "Send messages in a loop ");
  } // showLooping



  void sendEventLoop()
  {
	              // Starts at 1, so a count that fails to parse would still be tried; the parse
	              // below throws instead.
	              int myLoop = 1;
	              String theCount = (String)  cmbCount.getSelectedItem();
	              int countIndex = cmbCount.getSelectedIndex();
	              
	              // Index 4 means infinite. Any other selection, including text typed into the
	              // box, is parsed as the loop count. A count of zero or less sends nothing.
	              if(countIndex != 4)
	              {
	                    myLoop = Integer.parseInt(theCount);
	              } //if

	              trace("theCount:"+ theCount+" Infinite: "+countIndex );
	              
	              while(myLoop>0)
	                       {
	                         myLoop--;
	                 
	                         trace("Loop number:"+myLoop);
	                         sendEvent();
	                    
	                         if( countIndex == 4)
	                         { //if infinity loop then overflow out loop and send some events    
	                                    // In infinite mode the counter is refilled when it reaches
	                                    // 0, so the loop never ends on its own.
	                                    if(myLoop == 0) myLoop = 100;
	                         } //if infinit
	                       
	                       
	                         try 
	                           {
	                            // 200 ms pause between sends. Example: a count of 50 takes at
	                            // least 10 seconds.
	                            Thread.sleep(200);
	                            } 
	                         catch (InterruptedException e) 
	                                  {
	                                              e.printStackTrace();
	                                  } // try									        
	                        }//while	    
  } // sendEventLoop




  /**
   * main program
   *
   * @param Args commandline arguments
   */
  public static void main(String[] Args)
  {
    // simInstance must be set before mainHelper and the later calls that use it.
    simInstance = new ACOX7LanSimulator();

    mainHelper(Args);
    simInstance.addListItem(1, "Simulator VERSION " + VERSION + " from " + DATE + " is started");

    simInstance.showFrame();
  } // main

} // class ACOX7LanSimulator

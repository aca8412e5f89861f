/*
 * Simulates the device end of a TCP link: a Swing window with a colour-coded message log listens
 * on a port, accepts one client at a time, reads framed messages and answers each with an OK or NO
 * frame. A frame is one ID byte, a four-byte big-endian length and that many payload bytes, and
 * the outgoing answers use the same layout. mainHelper wires everything up: it needs simInstance
 * assigned first, builds the frame, calls the subclass buildGUI and starts runSocketThread on its
 * own thread. The socket thread and the GUI button handlers share outputStream, guarded by
 * outputStreamSync. Log entries are strings of the form "codes:date:text", and clCellRenderer
 * turns the codes into colour and font.
 */
package com.wn.retail.sim;

import com.wn.retail.jpos113base.comm.WeightGridLayoutS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.swing.BoundedRangeModel;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class PortalSimulatorBase extends java.applet.Applet {
  private static final long serialVersionUID = 1L;
  public static final String PRG_NAME = "X7-Simulator";
  final static String        CR = "\n";

  /**
   * Default listen port; mainHelper overwrites it from the first command-line argument.
   */
  static int tcpPort = 23959;
  static String classNameToBeInstanciated = null;

  /**
   * Set by the exit thread; runSocketThread checks it only at the top of its accept loop.
   */
  boolean              socketThreadEnd=false;
  /**
   * True while a client is connected; the connected checkbox handler reads it to refuse checking
   * the box with no client.
   */
  boolean              socketConnected=false;

  JFrame FatherFrame;
  JButton btnListClear   = new JButton("Clear");
  JButton btnListCopy    = new JButton("Copy");
  JButton btnExit		   = new JButton("Exit");

  JButton btnSendNullByte = new JButton("Send 0");

  JButton btnSendOK   = new JButton("Send OK");
  JButton btnSendNO  = new JButton("Send NO");

  JCheckBox chkConnected = new JCheckBox("connected",false);

  JRadioButton rbSendOff  = new JRadioButton("Auto off");
  JRadioButton rbSendOK   = new JRadioButton("Auto  OK");
  JRadioButton rbSendNO   = new JRadioButton("Auto NO");

  /**
   * lstMessageV is the list's backing data, so the clear handler replaces both together.
   */
  JList  lstMessage    = new JList();
  Vector lstMessageV   = new Vector();
  // the scroll bar model that already has the listener keeping the newest row in view
  BoundedRangeModel lstMessageModel = null;

  JSplitPane  splMain1=null;

  /**
   * Lock for every write, assignment and close of outputStream, because the socket thread and
   * button handlers on the event thread use it concurrently.
   */
  Object       outputStreamSync  = new Object();
  DataOutputStream outputStream  = null;
  DataInputStream inputStream    = null;

  /**
   * Must be assigned before mainHelper runs, which reads its class name and builds its GUI.
   */
  static PortalSimulatorBase simInstance = null;

  public static void trace(String s) {
    System.out.println(PRG_NAME+": "+s);
  }

  /**
   * add an item im the item list box
   * @param type char char
   * @param msg String String
   */
  public void addListItem(char type,String msg)
  {
    // Prefixes the message with the type character and the current date, e.g. 'b' gives
    // "b:<date>:msg", which the renderer shows in bold.
    addListItem(""+type+":"+new Date().toString()+":"+msg);
  }
  /**
   * An int type becomes its decimal digits, so 2 gives "2:<date>:msg", drawn in red.
   */
  public void addListItem(int type,String msg)
  {
    addListItem(""+type+":"+(new Date()).toString()+":"+msg);
  }

  /**
   * A string type may carry several style codes at once, such as "Rb" for red bold.
   */
  public void addListItem(String  type,String msg)
  {
    addListItem(type+":"+(new Date()).toString()+":"+msg);
  }

  /**
   * Appends the raw entry and refreshes the list; any text before the first colon is read by the
   * renderer as style codes, so the message itself should not start with such a prefix unless one
   * is intended.
   */
  public void addListItem(String msg)
  {
    lstMessageV.add(msg);
    int maxRow=lstMessageV.size()-1;

    if (maxRow>=0)
    {
      // setListData is called with the whole vector on every add, so the list always reflects its
      // current contents.
      lstMessage.setListData(lstMessageV);

      Component c = null;
      // try to get scrollpane
      c = lstMessage.getParent().getParent();

      if (c != null && c instanceof JScrollPane)
      {
        JScrollBar vbar = ((JScrollPane) c).getVerticalScrollBar();
        if (vbar != null)
        {
          BoundedRangeModel m = vbar.getModel();
          // lstMessageModel records the model that already has a listener, so each scroll bar
          // model gets exactly one, however many items are added.
          if (m != null && m != lstMessageModel)
          {
            // Keeps the newest row visible: whenever the scroll range grows, the value is snapped
            // to maximum minus extent.
            class myChangeListener  implements ChangeListener {
              private boolean wasAdjusting = false;
              private int lastMax  = 0;
              BoundedRangeModel m;
              public myChangeListener(BoundedRangeModel m) {
                this.m = m;
              }

              public void stateChanged(ChangeEvent e) {
                // While the user drags the thumb, and for the one event after the drag ends, no
                // auto-scroll is done, so a manual position is not overridden.
                if(m.getValueIsAdjusting()) {
                  wasAdjusting = true;
                  return;
                }
                if(wasAdjusting) {
                  wasAdjusting = false;
                  return;
                }
                // Only a change of the maximum (new rows added) triggers scrolling; moves within
                // an unchanged range are left alone.
                if(lastMax == m.getMaximum())
                  return;
                lastMax = m.getMaximum();
                if ((m.getMaximum() - m.getExtent()) != m.getValue())
                  m.setValue(m.getMaximum()-m.getExtent());
              }
            }
            myChangeListener clstr = new myChangeListener(m);
            m.addChangeListener(clstr);
            lstMessageModel=m;
          }
        }
      }
    }
  }

  /**
   * build an answer message an send it to the server
   * @param s String
   * @return int
   */
  public int sendAnswer(String s)
  {
	// Builds a seven-byte answer frame: 'A', length bytes 00 00 00 02, then the first two
	// characters of s; s must have at least two characters, and any beyond the second are ignored.
	byte[] b = new byte[s.length() +5];
    b[0] = (byte) 'A';
    b[1] = 0;
    b[2] = 0;
    b[3] = 0;
    b[4] = 2;
    b[5] = (byte) (s.charAt(0) & 0xff);
    b[6] = (byte) (s.charAt(1) & 0xff);
    trace(".sendCommand:"+b);
    return sendData(b);
  }
  /**
   * send data
   * @param b byte[] the buffer to send.
   * @return int number of sent bytes
   */
  public int sendData(byte[] b) {
    // Sends the whole buffer; the returned count is b.length on success and 0 otherwise.
    return sendDataIntern((byte)'r',b,0,b.length);
  }
  
  public int sendData(byte[] b,int len) {
	    return sendDataIntern((byte)'r',b,0,len);
	 }  

  public int sendData(byte[] b,int offs,int len) {
     return sendDataIntern((byte)'r',b,offs,len);
  }  

  /**
   * Returns 0 both when no client is connected and when the write fails, so callers detect failure
   * by comparing the result with the length they passed.
   */
  private int sendDataIntern(byte cmd,byte[] b,int offs,int len) 
  {
    synchronized(outputStreamSync) {
      try {
        if(outputStream==null)return 0;
        trace("....bytes to send "+" "+len+" offset: "+offs);
        outputStream.write(b,offs,len);
        outputStream.flush();
        return len;
      }
      catch(java.io.IOException ioe) {
        trace(".sendData:ERROR "+ioe.getMessage());
        addListItem(2,"Error sending "+len+" bytes ");
        return 0;
      }
    }
  }

  /**
   * send a command with a string to the service
   * @param cmd String
   * @param rest String
   * @return int number of sent bytes
   */
  public int sendCommand(String cmd,String rest) {
    // Appends a newline and encodes with the platform default charset; the result counts the
    // newline too.
    byte[] b=(cmd+""+rest+"\n").getBytes();
    synchronized(outputStreamSync) {
      try {
        if(outputStream==null)return 0;
        outputStream.write(b);
        outputStream.flush();
        return b.length;
      }
      catch(java.io.IOException ioe) {
        trace(".sendCommand:ERROR "+ioe.getMessage());
        addListItem(2,"Error sending "+b.length+" bytes for command");
        return 0;
      }
    }
  }

  /**
   * Called by mainHelper before the frame is packed.
   */
  abstract void buildGUI();
  abstract void receiveData(byte[] data,int len);

   /**
    * Renders log entries: the characters before the first colon are style codes applied left to
    * right, and the rest, date included, is the shown text.
    */
   class clCellRenderer extends JLabel implements ListCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(
       JList list,
       Object value,
       int index,
       boolean isSelected,
       boolean cellHasFocus)
    {
      String entry = (String) value;
      int pos = entry.indexOf(':');
      byte[] codes =new byte[0];

      String text=entry;
      // A colon at position 0 or no colon means no codes, so the entry is shown whole in the
      // list's colours.
      if (pos > 0)
      {
        codes = entry.substring(0, pos).getBytes();
        text = entry.substring(pos + 1);
      }
      setText(text);

      if (isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setEnabled(list.isEnabled());

      int     fontSize  =list.getFont().getSize();
      String  fontName  =list.getFont().getName();
      setFont(list.getFont());

      setOpaque(true);
      boolean setFontFlag= false;
      int     fontStyle =Font.PLAIN;

      // Later colour codes override earlier ones, while 'd' and 'l' darken or brighten whatever
      // colour is current, e.g. "Rd" gives a darker red.
      for (int i = 0; i < codes.length; i++)
      {
        byte type = codes[i];
        if (type == (byte) '1')
          setForeground(Color.blue);
        else if (type == (byte) '2')
          setForeground(Color.red);
        else if (type == (byte) '3')
          setForeground(Color.red.darker());
        else if (type == (byte) '4')
          setForeground(new Color(0, 130, 0));

        else if (type == (byte) 'B') //blue
          setForeground(Color.blue);

        else if (type == (byte) 'Y') //yellow
          setForeground(Color.yellow.darker());
        else if (type == (byte) 'M') //magenta
          setForeground(Color.magenta.darker());

        else if (type == (byte) 'G') //green
          setForeground(Color.green.darker());

        else if (type == (byte) 'C') //cyan
          setForeground(Color.cyan.darker());

        else if (type == (byte) 'R') //red
          setForeground(Color.red);

        else if (type == (byte) 'g') //grey
          setForeground(Color.gray);

        else if (type == (byte) 'd')
          setForeground(getForeground().darker());

        else if (type == (byte) 'l')
          setForeground(getForeground().brighter());

        else if (type == (byte) 'b'){
          fontStyle|=Font.BOLD;
          setFontFlag=true;
        }
        else if (type == (byte) 'i') {
          fontStyle|=Font.ITALIC;
          setFontFlag=true;
        }
        else if (type == (byte) '+') {
          fontSize++;
          setFontFlag=true;
        }
        else if (type == (byte) '-') {
          fontSize--;
          setFontFlag=true;
        }
      }

      // Only the bold, italic and bold-italic cases rebuild the font, so '+' or '-' alone, with no
      // 'b' or 'i', keeps the list font at its size.
      if (setFontFlag)
      {
        if (fontStyle==Font.BOLD)
           setFont(new Font(fontName, Font.BOLD, fontSize));
        else if (fontStyle==Font.ITALIC)      setFont(new Font(fontName, Font.ITALIC, fontSize));
        else if (fontStyle==(Font.BOLD | Font.ITALIC))  setFont(new Font(fontName, Font.BOLD | Font.ITALIC, fontSize));
      }
      return this;
    }
  }


  public void disconnectDevice()
  {
      // Called by runSocketThread after the connection has been closed.
      addListItem(1,"device disconnected");
  }

  public void connectDevice()
  {
      // Called by runSocketThread right after a client has been accepted.
      addListItem(1,"device connected");
  }


 /**
  * Builds the shared part of the window: a button and option panel on top of the scrolling log,
  * returned as one panel for the subclass to place.
  */
 JPanel buildBaseGUI() {
    /*
    X: interessierende Spalte
    / 0 | 1 | 2 | 3 |...
    +---+---+---+---+

    Y: interessierende Zeile
    0  |   |X  |   |
    1  |   |+--+...|
    2  |   ||  |   |
    ...
    */
    JPanel p=new JPanel(new WeightGridLayoutS(10,3));

    lstMessage.setListData(lstMessageV);
    lstMessage.setCellRenderer(new clCellRenderer());
    // The long prototype fixes every cell's width and height from this value, so each row is wide
    // and the horizontal scroll bar can appear.
    lstMessage.setPrototypeCellValue(
        "1:Index 1234567890xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
      );
    lstMessage.setFont(new java.awt.Font("Courier New", Font.PLAIN, 14));

    JPanel pSum=new JPanel(new BorderLayout());
    pSum.add("Center",new JScrollPane(lstMessage,
                                  ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                                  ));
    pSum.add("North",p);

    // clear button
    p.add(btnListClear,"x=0 y=0 xs=2 ys=3 ia=3");
    btnListClear.setToolTipText("click here to remove all messages");
    btnListClear.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // Replaces the vector instead of clearing it; addListItem appends to whichever vector the
        // field holds at that time.
        lstMessageV=new Vector();
        lstMessage.setListData(lstMessageV);
      }
      });

    //exit
    p.add(btnExit,"x=8 y=0 xs=2 ys=3");
    btnExit.addActionListener(new java.awt.event.ActionListener() {
       public void actionPerformed(ActionEvent e)
       {
         // The exit work runs off the event thread so that the one-second pause lets the goodbye
         // line be drawn before the window is closed.
         class ExitThread extends Thread
         {
           PortalSimulatorBase b;
           public ExitThread(PortalSimulatorBase b){
              this.b=b;
           }

           public void run(){
             // Stops the accept loop on its next pass; the actual shutdown comes from btnExitDone
             // through the window-closing handler.
             socketThreadEnd=true;
             addListItem('g',"exit pressed: bye bye");
             b.sleep(1000);
             btnExitDone();
          }
         };
         ExitThread t1=new ExitThread(simInstance);
         t1.start();
       }
     });

    // copy to clipboard
    p.add(btnListCopy,"x=2 y=0 xs=2 ys=3");
    btnListCopy.setToolTipText("click here to copy list box content to clipboard");
    btnListCopy.addActionListener(new java.awt.event.ActionListener() {
       public void actionPerformed(ActionEvent e)
       {
         // Joins all raw entries, style codes and dates included, one per line.
         java.awt.datatransfer.Clipboard cl = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
         String s="";
         for (int i=0;i<lstMessageV.size();i++)
         {
           s+=((String)(lstMessageV.elementAt(i)))+CR;
         }
         cl.setContents(new java.awt.datatransfer.StringSelection(s),null);
       }
      });

    //Checkbox and Radiobutton

    // all radio buttons in a group
    ButtonGroup group = new ButtonGroup();

    p.add(rbSendOff,"x=4 y=0 xs=2 ys=1");
    group.add(rbSendOff);
    //don't send any response.
    rbSendOff.setToolTipText("<html>If a command from Server incoming, nothing will <br>"+
                             "send back automatically.");

    // Auto OK is the initial mode, so a new client's messages are answered positively until
    // another button is chosen.
    rbSendOK.setSelected(true);
    p.add(rbSendOK,"x=4 y=1 xs=2 ys=1");
    group.add(rbSendOK);
    rbSendOK.setToolTipText("<html>Indicated if the device is connected <br>.");

    rbSendOK.setToolTipText("<html>If a command from Server incoming, a positve <br>"+
                            "response will send automatically.");

    p.add(rbSendNO,"x=4 y=2 xs=2 ys=1");
    group.add(rbSendNO);
    rbSendNO.setToolTipText("<html>If a command from Server incoming, a negative <br>"+
                             "response will send automatically.");

    Font fnt10=new Font(p.getFont().getName(),Font.PLAIN,10);

    p.add(btnSendOK,"x=6 y=0 xs=2 ys=1 ia=1");
    btnSendOK.setFont(fnt10);
    btnSendOK.setToolTipText(
        "<html>Click here to just send one OK to the device service"+
        "<br>as positive answer<br>"+
        "(usually for simulation of a disturbed communication)");
    btnSendOK.addActionListener(new java.awt.event.ActionListener() {
       public void actionPerformed(ActionEvent e)
       {
    	 // Same frame as sendAnswer("OK"): 'A', length 2 as 00 00 00 02, then 'O' and 'K', seven
    	 // bytes in all.
    	 byte[] b = {(byte) 'A', 0,0,0, 2, (byte) 'O',(byte) 'K'};
         int ret=sendData(b);
         trace("Send answer OK......return: "+ret);
         // Success means all seven bytes were written; sendData returns 0 on any failure.
         if (ret==b.length)
         {
           addListItem(1,"OK sent");
         }
         else
           addListItem(2,"error in sending one byte");
       }
      });

    p.add(btnSendNO,"x=6 y=1 xs=2 ys=1");
    btnSendNO.setFont(fnt10);
    btnSendNO.setToolTipText(
        "<html>Click here to just send one NO to the device service"+
        "<br>as negative answer<br>"+
        "(usually for simulation of a disturbed communication)");
    btnSendNO.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
    	// Negative counterpart of the OK frame, with payload 'N' 'O'.
    	byte[] b = {(byte) 'A', 0,0,0, 2, (byte) 'N',(byte) 'O'};
        trace("Send answer NO......");
        int ret=sendData(b);
        if (ret==b.length)
          addListItem(1,"NO sent");
        else
          addListItem(2,"error in sending one byte");
      }
      });

    p.add(chkConnected,"x=6 y=2 xs=2 ys=1");
    chkConnected.setToolTipText(
        "<html>Indicated if the device is connected <br>"+
        "Is set to true if the device is connected.<br>"+
        "Is set to false if not; then no answers will b sent if read() had been called.<br>"+
        "Interactively for USB devices only a disconnect situation can be simulated.");

    chkConnected.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        boolean isConnected=chkConnected.isSelected();

        // The box cannot be checked without a client; it is reset at once.
        if (isConnected && !socketConnected)
        {
          chkConnected.setSelected(false);
          return;
        }
        // In every other case the current input stream is closed, so the socket thread's blocked
        // read fails and it runs its close-and-disconnect path before waiting for a new client.
        try {inputStream.close();}catch(java.io.IOException ioe){}

        addListItem(1,"send isConnected ="+isConnected);
      }
      });

    return pSum;
  }


  public static void setTooltipTimeout() {
    javax.swing.ToolTipManager ttm = javax.swing.ToolTipManager.sharedInstance();
    // Tooltips stay up until the mouse leaves and reappear at once when moving between components.
    ttm.setDismissDelay(Integer.MAX_VALUE);
    ttm.setReshowDelay(0);
  }
 
  /**
   * Returns the word at a zero-based index, or "" when there are fewer words, e.g. getWord("EN  1
   * 2",1) gives "1".
   */
  public static String getWord(String line,int index)
  {
    for (;;)
    {
      line=line.trim();
      int pos=line.indexOf(' ');
      // A tab is only used as the separator when the remaining text contains no space at all, so
      // "a\tb c" yields "a\tb" as word 0.
      if (pos<0) pos=line.indexOf('\t');
      if (pos<0)
      {
          // last word
        if (index==0)
          return line;
        else
          return "";
      }
      String val=line.substring(0,pos).trim();
      if (index==0) return val;
      index--;
      // The separator stays at the front of the rest and is removed by the trim at the top of the
      // next pass.
      line=line.substring(pos);
    }
  }
  
  /**
   * Serves one client at a time: the outer loop accepts a connection and the inner loop reads
   * frames until a read fails, then closes the connection and goes back to accepting on the same
   * server socket.
   */
  public void runSocketThread() 
   {
	  
	String    msg="";
	    	   
	addListItem('g',"Socket thread is started (listening  on port "+tcpPort+").");
	    	   
	// Known two-letter command names; only their position in the array matters below.
	String Kommandos[]={ "EN","DI","SL", "SI"};
    String line;

    byte         inMessID =0;
    ServerSocket servSocket=null;
    Socket       connection=null;
    // Backlog of one pending connection for the server socket.
    int connectionMax=1;
    boolean errorFound=false;
    int     inLength=0;
    java.io.DataInputStream ins=null;
    trace("SocketTread started...");
      
    while (!socketThreadEnd) 
    {

      try {
        if (servSocket==null)
          servSocket = new ServerSocket(tcpPort,connectionMax);

        trace("Waiting for connection");
        connection=servSocket.accept();
        trace("Connection received from "+connection.getInetAddress().getHostName());

        addListItem('g',"socket connection found at port "+tcpPort+" !...");

        ins=new java.io.DataInputStream(connection.getInputStream());
        // Published so the connected checkbox handler can close it to force a disconnect.
        inputStream=ins;

        synchronized(outputStreamSync) {
          outputStream      =new java.io.DataOutputStream(connection.getOutputStream());
        }
      }
      catch (java.lang.SecurityException se)
      {
        msg="ERROR: Unable to open TCP/IP port "+tcpPort+".  Security Exception: " + se.getMessage();
        trace(msg);
        addListItem(2,msg);
        break;
      }
      catch (java.lang.Exception ex)
      {
        msg="ERROR: Unable to open TCP/IP port "+tcpPort+".  Exception: " + ex.getMessage();
        trace(msg);
        addListItem(2,msg);
        break;
      }
      
      socketConnected=true;
      chkConnected.setSelected(true);
      
      connectDevice();
      trace("devcie conntected successful");

      errorFound=false;
      while (!errorFound) 
      {
        line="";
        try {
        	inMessID = ins.readByte();
        	trace("input command TYPE: "+inMessID);  
        	
        	inLength = 0;        	
    		
        	// 4 byte big endian length
        	for (int i = 3; i >= 0; i--) {
    			int ibyte = ins.readByte();
    			trace("get Byte : "+ibyte);
    			inLength |= (ibyte & 0xff) << i * 8;
    		}
        	
            trace("input command Command length: "+inLength);  
        }
        catch (java.io.IOException ioe) {
          addListItem(2,"error in reading from socket:"+ioe.getMessage());
          errorFound=true;
        }

        // A zero or negative length read without error returns from runSocketThread altogether, so
        // no further client is accepted by this thread. After a read error the connection is
        // closed below.
        if(!errorFound && inLength<=0) {
          trace("input command length error: "+inLength);  
          return;
        }
        
        try {
        	
          boolean signalFound=false;
          byte[] itemid = new byte[4]; 
          int i = 0;
          
          // The first two payload bytes are the command name. Only "SI", index 3 in Kommandos,
          // sets signalFound; the other names and unknown ones are read as plain text.
          for (i=0; i<2; i++) {
              // The loop counter i is kept, so it counts payload bytes read and the later loops
              // continue from it.
              byte b=ins.readByte();
              line += (char)(b);
            }                    
          
          for (int k = 0; k < Kommandos.length; k++) {
        	  int index =line.indexOf(Kommandos[k]);
        	  trace("Kommando  find: "+index+" i: "+k);
        	  // index 0 means the two bytes equal the command name.
        	  if(index == 0){
        		  if(k == 3) signalFound = true;
        		  break;
        	  } else continue;
          }
         
          if(signalFound) {
        	  trace("Kommando  Signal found....");
        	  
        	  // For "SI" the payload holds five more text bytes (i from 2 to 7) and then a
        	  // four-byte item id shown as eight hex digits.
        	  for (; i<7; i++) {
                  byte b=ins.readByte();
                  line += (char)(b);
              }
        	  
        	  int k=0;
        	  for(k=0;k<4; k++) {
        		  itemid[k] = ins.readByte();
              }
        	  line +=getHexString(itemid);
        	  // i becomes 11, so for an "SI" frame of length 12 the final loop reads one more
        	  // byte; with a length below 11 it reads none.
        	  i += k;
          }
          
          // Reads the rest of the payload as characters, one byte each.
          for (; i<inLength; i++) {
              byte b=ins.readByte();
              line += (char)(b);
            }            
          trace("input Command completed: "+line);  
          
        }
        catch (java.io.IOException ioe) {
          addListItem(2,"error in reading from socket:"+ioe.getMessage());
          errorFound=true;
        }
        switch (inMessID) 
        {
            // Every message ID takes this branch: the frame, or as much of it as was read, is
            // logged in bold and answered according to the auto radio buttons, even after a read
            // error.
            default:
              trace("run SocketThread send Answer...");
              addListItem('b',"Receive message: " + line+" messageID: "+ inMessID);
              if (rbSendOK.isSelected())
              {
                trace("it's an OK....");
                sendAnswer("OK");
              }
              else
              if (rbSendNO.isSelected())
              {
                trace("it's a  NO....");
                sendAnswer("NO");
              }

            trace("Command received:line='"+line.trim()+"'");

            // On a read error the streams and socket are closed and the connected state is
            // cleared.
            if (errorFound)
            {
              addListItem('g'," closing socket connection");

              trace("SocketTread error found, close socket...");

              try {ins.close(); inputStream=null; ins=null;} catch (java.io.IOException ioe) {	    }

              try {
                synchronized(outputStreamSync) {
                  outputStream.close();
                  outputStream=null;
                }
              } catch (java.io.IOException ioe) {	    }

              try {
            	connection.close();
                addListItem('g'," socket connection is now closed");
              } catch (java.io.IOException ioe) {	    }
              socketConnected=false;
              chkConnected.setSelected(false);
              disconnectDevice();
              // This break only leaves the switch; the inner loop then ends because errorFound is
              // true, and the outer loop waits for the next client.
              break;
            }
            
            line.getBytes();

            break;
          }
        }

      }
      // Reached after the outer loop ends through socketThreadEnd or one of the catch blocks.
      try { if (servSocket!=null) servSocket.close();} catch (java.io.IOException ioe) {	    }
      addListItem('g',"Socket thread is ended.");
    }

  // the metods belows are needed if running as Applet

  public void init(){
    trace("init() called.");
  }
  public void start(){
    trace("start() called.");
  }
  public void stop() {
    trace("stop() called.");
  }
  public void destroy() {
    trace("destroy() called.");
  }

    static final byte[] HEX_CHAR_TABLE = {
    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
  };

  /**
   * Two lowercase hex digits per byte with no separator, e.g. {0x1F, (byte)0xA0} gives "1fa0".
   */
  public static String getHexString(byte[] raw) {
     byte[] hex = new byte[2 * raw.length];
     int index = 0;

     for (byte b : raw) {
       // Masking removes sign extension so bytes above 0x7F index the table in range.
       int v = b & 0xFF;
       hex[index++] = HEX_CHAR_TABLE[v >>> 4];
       hex[index++] = HEX_CHAR_TABLE[v & 0xF];
     }

     return new String(hex);
   }
  
  /**
   * Parses decimal or lowercase-prefixed hex, e.g. "0x1F" gives 31 and " 12 " gives 12; anything
   * unparsable, including an "0X" prefix, returns defaultValue.
   */
  public static int string2Int(String s,int defaultValue)
  {
    s=s.trim();
    int ret=defaultValue;
    try {
      if (s.startsWith("0x"))
        ret=Integer.parseInt(s.substring(2),16);
      else
        ret=Integer.parseInt(s);
    } catch (NumberFormatException nfe) {}
    return ret;
  }

  public void sleep(int milliSeconds)
  {
    // An interrupt ends the pause early; it is printed, not passed on.
    try{Thread.sleep(milliSeconds);}catch(InterruptedException e){e.printStackTrace();}
  }

  void btnExitDone()
  {
    if (FatherFrame!=null)
    {
      // Sends a closing event, which mainHelper's window adapter answers by disposing the frame
      // and exiting the process; without a frame nothing happens.
      FatherFrame.dispatchEvent(new WindowEvent(FatherFrame,WindowEvent.WINDOW_CLOSING));
    }
  }

  // printable bytes as chars, others as \xNN
  protected static String transformFromByteArray(byte[] b, int offset, int len) {
    StringBuffer sb= new StringBuffer();
    if (b == null) return "<null>";
    for (int i = offset; i < offset + len; i++) {
      // Space and every byte at or below it, including bytes 0x80 to 0xFF that are negative as
      // Java bytes, are escaped, e.g. {'A', 0x0A} gives "A\x0a".
      if (b[i] > 0x20) {
        sb.append((char) b[i]);
      }
      else {
        sb.append("\\x");
        String s = Integer.toHexString(b[i] & 0xFF);
        if (s.length() == 1) {
          sb.append("0");
        }
        sb.append(s);
      }
    }
    return sb.toString();
  }

  public static String transformFromByteArray2(byte[] b, int offset, int len) {
    return transformFromByteArray2(b, offset, len, true);
  }
  
  public static String transformFromByteArray2(byte[] b) {
    return transformFromByteArray2(b, 0, b.length, true);
  }
  
  public static String transformFromByteArray2(byte[] b, int len) {
    return transformFromByteArray2(b, 0, len, true);
  }

  /**
   * every byte as two hex digits
   * @param b byte[]
   * @param offset int
   * @param len int
   * @param withSpace boolean append a space after each byte
   * @return String
   */
  public static String transformFromByteArray2(byte[] b, int offset, int len, boolean withSpace)
  {
    StringBuffer sb = new StringBuffer();
    if (b == null) return "<null>";
    for (int i = offset; i < offset + len; i++)
    {
      int  val = b[i]&0xFF;
      String s = Integer.toHexString(val);
      if (s.length() == 1)  sb.append("0");
      sb.append(s);
      if (withSpace)
    	  sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Expects the port as first argument and exits with status 1 without it; a value string2Int
   * cannot parse gives port 32000.
   */
  public static void mainHelper(String[] Args) {
    if (Args.length < 1){
      trace("");
      trace("call JAVA X7-Simulator <tcpip-portname> ");
      System.exit(1);
    }

    tcpPort=string2Int(Args[0],32000);

    // simInstance must already be set by the caller; its class name goes into the title.
    JFrame frm = new JFrame(PRG_NAME+": "+simInstance.getClass().getName()+" ");
    simInstance.FatherFrame=frm;

    class MyWindowAdapter extends WindowAdapter {
      JFrame frm;
      public MyWindowAdapter(JFrame frm){
        this.frm=frm;
      }
      public void windowClosing(WindowEvent e){
        frm.dispose();
        System.exit(0);
      }
    }
    MyWindowAdapter l=new MyWindowAdapter(frm);
    // Closing the window, whether by the user or by btnExitDone, disposes it and ends the process.
    frm.addWindowListener(l);

    simInstance.buildGUI();

    frm.getContentPane().add(simInstance);
    frm.pack();

    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres a 600 by 600 window; the frame is not made visible here, which showFrame does.
    frm.setLocation((dim.width - 600) / 2, (dim.height - 600) / 2);
    frm.setSize(600,600);

    class SockThread extends Thread
    {
      PortalSimulatorBase b;
      public SockThread(PortalSimulatorBase b){
        this.b=b;
      }
      public void run(){
        b.runSocketThread();
      }
    }
    // The socket loop gets its own thread so its blocking accept and reads do not hold up the
    // caller or the GUI.
    SockThread t1=new SockThread(simInstance);
    t1.start();
  }

  public void showFrame()
  {
    // Requires FatherFrame, which only mainHelper sets.
    FatherFrame.show();    
  }

  public void showFrame(int SizeX,int SizeY)
  {
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the frame for the requested size before showing it.
    FatherFrame.setLocation((dim.width - SizeX) / 2, (dim.height - SizeY) / 2);
    FatherFrame.setSize(SizeX,SizeY);
    FatherFrame.show();
  }
}

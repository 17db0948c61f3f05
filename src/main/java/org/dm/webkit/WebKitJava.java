/*
 * Builds a simple desktop web browser on top of the native-backed DMWebKitView base class. main
 * assembles a frame with a URL field, site icon, back/forward/reload/stop buttons and a status
 * label, hands the widgets to the view through setters, and only then wires listeners. Button
 * clicks go to sendMessage, and Enter in the URL field goes to loadURL, which starts a Loader.
 * Callbacks such as startURLLoading, setURLTitle, setURLIcon, errorOccurred and
 * mouseDidMoveOverElement push page state back into those widgets. The rest covers secondary
 * windows, relaunching from the jar, and walking the DOM to highlight a word.
 */
package org.dm.webkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.dm.webkit.dom.DOMDocument;
import org.dm.webkit.dom.NodeWrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WebKitJava extends DMWebKitView {
	 private Frame owner = null;
	 protected JButton stopButton;
     protected JButton backButton;
     protected JButton forwardButton;
     protected JTextField urlStringTextField;
     public JLabel statusMessageLabel;
     protected IconHolder iconHolder = new IconHolder();
     /**
      * Holds the handle from the native createNSView1; createNewWebKit hands the new view's
      * current value back to its caller, and it is 0 until createNSView has run on that view.
      */
     int nsObject = 0;
     
     public int createNSView(){
         nsObject = createNSView1();
         return nsObject;
	}
     /**
      * Declared native, so its body comes from a native library loaded into the JVM rather than
      * from Java.
      */
     public native int createNSView1();
     
     public WebKitJava() {
         super();
         iconHolder.setBackground(new Color(255,255,255));
    }
    public WebKitJava(Frame owner) {
            this();
            this.owner = owner;
    }
    public void setOwner(Frame owner) {
            this.owner = owner;
    }
    /**
     * Opens a secondary window holding a fresh view and only a status label, with no URL field or
     * buttons. The button and field null checks elsewhere therefore make those callbacks no-ops
     * for it. The new view copies this view's new-window policy, so pages opened from it follow
     * the same rule.
     */
    public int createNewWebKit(){
        final Frame f = new Frame("");
        f.setLayout(new BorderLayout());
        f.setBounds(100, 100, INIT_WIDTH, INIT_HEIGHT);            
        final WebKitJava newView = new WebKitJava(f);
        f.add(newView, BorderLayout.CENTER);          
    
        Panel controlPanel = new Panel();
        controlPanel.setLayout(new BorderLayout());                           
        
        JLabel statusMessageLabel = new JLabel("", JLabel.LEFT);         
        // The width comes from the frame bounds set above (INIT_WIDTH), and the height is fixed at
        // 20 pixels.
        statusMessageLabel.setPreferredSize(new Dimension(f.getSize().width, 20));
        controlPanel.add(statusMessageLabel, BorderLayout.CENTER);        							
        f.add(controlPanel, BorderLayout.SOUTH);        
        
        newView.setStatusMessageLabel(statusMessageLabel);
        
        newView.setNewWebViewCreatingPolicy(this.getNewWebViewCreatingPolicy());
    
        f.setVisible(true);
        // Both handlers hide and dispose the frame, so the close box releases the window instead
        // of leaving it open.
        f.addWindowListener(new WindowAdapter(){
          public void windowClosed(WindowEvent evt){
              f.setVisible(false);
              f.dispose();                                  
          }
          public void windowClosing(WindowEvent evt){
              f.setVisible(false);
              f.dispose();                                                    
          }
        });                        
        newView.requestFocusInWindow();
        newView.needResize = true;
        return newView.nsObject;
    }
    public Frame getOwner() {
            return this.owner;
    }     
    // Relaunches this class in a new JVM from the jar it was loaded from.
    protected static boolean restartForApplet(){
        boolean success = false;
        try{
            // For a class inside a jar the resource path reads like
            // file:/dir/app.jar!/org/dm/webkit/WebKitJava.class. A path without the file: prefix
            // or without '!' means the class was not loaded from a local jar, and the method gives
            // up.
            String needPrefix = "file:";
            String className = "/"+WebKitJava.class.getName().replace('.','/')+".class";
            URL classURL = WebKitJava.class.getResource(className);
            String path = classURL.getPath();
            if( !path.startsWith(needPrefix) )
                return success;                            
            int indexOfEx = path.indexOf('!');
            if( indexOfEx<0 )
                return success;
            // Cutting at '!' keeps file:/dir/app.jar, which is then turned into a local file path.
            String jarURL = path.substring(0,indexOfEx);
            URL url = new URL(jarURL);
            // The URI's path undoes URL escaping in the jar path, for example %20 to a space, so
            // the path works as a classpath entry.
            String jarName = url.toURI().getPath();
            // The child JVM gets extra boot classpath entries, plus the jar as its classpath. It
            // runs this class's main with no arguments, so it does not take the forapplet branch
            // and restart again.
            String[] newArgs= new String[] {
                                         "java",
                                         "-Xbootclasspath/p:/Library/Java/Home/lib/jaws.jar:/Library/Java/Home/lib/netscape.jar:/Library/Java/Home/lib/ext/apple_provider.jar",
                                         "-cp",
                                         jarName,                                                                                  
                                         WebKitJava.class.getName(),                                         
                                        };                            
            System.out.println("before "+jarName);
            // exec does not wait for the child and its output is never read; success means only
            // that the process was started.
            Runtime.getRuntime().exec(newArgs);            
            System.out.println("after");                                                               
            success = true;                                                                               
        }catch(Throwable t){
            System.out.println("restartForApplet Throwable "+t);
            success = false;                                
        }
        return success;        
    }
    
    /**
     * Set by main; the reload button's listener reaches the view through this static field.
     */
    public static WebKitJava webKitView;
    public Object notifyObject = new Object();
    public static void main(String[] args){        		
        boolean restartForApplet = false;
        // The relaunch happens only when there is exactly one argument and it equals forapplet.
        restartForApplet = args!=null && args.length == 1 && 
                           args[0].equals("forapplet" ); 
        if( restartForApplet){
            boolean success = restartForApplet();
            if( success )
                return;
        }
        
        Frame f = new Frame("Simple Java web browser");
        f.setLayout(new BorderLayout());
        f.setBounds(100, 100, INIT_WIDTH, INIT_HEIGHT);
        
        webKitView = new WebKitJava(f);
        // The main window uses WEB_VIEW_POLICY_NONE; secondary windows from createNewWebKit
        // inherit whatever policy their parent view has.
        webKitView.setNewWebViewCreatingPolicy(WEB_VIEW_POLICY_NONE);
        
        Panel urlPanel = new Panel();
        urlPanel.setLayout(new BorderLayout());
        
        final JTextField urlStringTextField = new JTextField("http://www.sample-site.example");
        webKitView.setURLStringTextField(urlStringTextField);
        
        
        // The bevel border on urlFieldPanel frames the icon and the field together, so the field's
        // own border is dropped.
        urlStringTextField.setBorder(null);
            
        Box boxV = Box.createVerticalBox();
        Box boxH;
        
        boxH = Box.createHorizontalBox();
        boxH.add(new JLabel("URL "));
        JPanel urlFieldPanel = new JPanel();
        urlFieldPanel.setLayout(new BorderLayout());
        Box urlBox = Box.createHorizontalBox();
        urlBox.add(webKitView.iconHolder);
        urlBox.add(urlStringTextField);
        urlFieldPanel.add(urlBox,BorderLayout.CENTER);
        urlFieldPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        boxH.add(urlFieldPanel);
        boxV.add(boxH);
        boxH = Box.createHorizontalBox();
        
         JButton backButton = new JButton("<");
        // Back and forward start disabled; setBackButtonEnable and setForwardButtonEnable switch
        // them on when the view reports history.
        backButton.setEnabled(false);
        webKitView.setBackButton(backButton);            
        // Only the width is forced to 40; the button's preferred height stays as computed.
        setButtonPreferredSizeWidth(backButton, 40);
        boxH.add(backButton);
        
        JButton forwardButton = new JButton(">");
        forwardButton.setEnabled(false);
        webKitView.setForwardButton(forwardButton);
        setButtonPreferredSizeWidth(forwardButton, 40);
        boxH.add(forwardButton);
            
        JButton reloadButton = new JButton("Reload");
        boxH.add(reloadButton);
        
        // Reload calls the view directly, while back, forward and stop go through sendMessage in
        // addListenersToButtons.
        reloadButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                webKitView.reload();
            }
        });
        
        JButton stopButton = new JButton("Stop");
        webKitView.setStopButton(stopButton);
        boxH.add(stopButton);
        
        boxV.add(boxH);
        
        urlPanel.add(boxV, BorderLayout.CENTER);
        f.add(urlPanel, BorderLayout.NORTH);
        f.add(webKitView, BorderLayout.CENTER);
        
        Panel controlPanel = new Panel();
        controlPanel.setLayout(new BorderLayout());                           
        
        JLabel statusMessageLabel = new JLabel("", JLabel.LEFT);         
        statusMessageLabel.setPreferredSize(new Dimension(f.getSize().width, 20));
        controlPanel.add(statusMessageLabel, BorderLayout.CENTER);        							
        f.add(controlPanel, BorderLayout.SOUTH);        
        
        webKitView.setStatusMessageLabel(statusMessageLabel);
        // Listeners must be attached after the setters above, because both methods skip any widget
        // that is still null.
        webKitView.addListenersToButtons();                                      
        webKitView.addListenersToURLTextField();        
        f.show();
        // Focus is requested after the frame is shown, since a component that is not yet displayed
        // cannot take focus.
        webKitView.requestFocusInWindow();                                                  
    }
    
	/**
	 * Adds iconHolder to the container at most once, returning early if it is already a child.
	 * Otherwise it switches the container to a null layout and pins the icon at the top-left. With
	 * no layout manager, the icon shows at whatever size it already has.
	 */
	public void setContainerForIconHolder(JPanel container){
		if( container == null || iconHolder == null)
				return;
		int cCount = container.getComponentCount();
		Component c = null;			
		for (int i=0; i<cCount; i++){
				c = container.getComponent(i);
				if( c == iconHolder)
						return;
		}
		container.setLayout(null);
		container.add(iconHolder);			
		iconHolder.setLocation(0,0);
    }    
    
    public void setStatusMessageLabel(JLabel statusMessageLabel){
        this.statusMessageLabel = statusMessageLabel;
    }    
    public void setStopButton(JButton stopButton){
        this.stopButton = stopButton;
    } 
    public void setBackButton(JButton backButton){
        this.backButton = backButton;
    }        
    public void setForwardButton(JButton forwardButton){
        this.forwardButton = forwardButton;
    }  
    public void setURLStringTextField(JTextField urlStringTextField){
        this.urlStringTextField = urlStringTextField;
    }         
    
    /**
     * Each call adds a fresh listener, so calling this twice makes one click send the message
     * twice.
     */
    public void addListenersToButtons(){
        if(backButton != null){
        backButton.addActionListener(new ActionListener(){                                    
            public void actionPerformed(ActionEvent e) {                                    
                sendMessage(goBack);
            }
        });
        }                  
        if( forwardButton != null ){
        forwardButton.addActionListener(new ActionListener(){                                    
            public void actionPerformed(ActionEvent e) {                                    
                sendMessage(goForward);
            }
        });
        }
        if( stopButton != null ){
        stopButton.addActionListener(new ActionListener(){                                    
            public void actionPerformed(ActionEvent e) {                                    
                sendMessage(stopLoading);
            }
        });
        }
    }            
    
    public void addListenersToURLTextField(){
        if( urlStringTextField==null)
            return;
        // Pressing Enter in the field fires this listener, which loads the text exactly as typed,
        // without trimming or adding a scheme.
        ActionListener actionListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {	
                String urlString = urlStringTextField.getText();
                WebKitJava.this.loadURL( urlString );
            }
        };
        urlStringTextField.addActionListener(actionListener);
           
    }                
    static void setButtonPreferredSizeWidth(JButton button,int needWidth){
        Dimension pbs = button.getPreferredSize();
        pbs.width = needWidth;
        button.setPreferredSize(pbs);
    }  
    /**
     * Serves as the general status-line writer: errors, hovered link URLs, and the empty string
     * that clears it when a load starts.
     */
    public synchronized void setError(String message) {
        if( statusMessageLabel == null )
            return;
        statusMessageLabel.setText(message);
    }
    public Dimension getMaximumSize(){
         return new Dimension(Short.MAX_VALUE,Short.MAX_VALUE);
    }         
    public Dimension getMinimumSize(){
         return new Dimension(160,90);
    }         
    public Dimension getPreferredSize(){
         return new Dimension(480,270);
    }    
  
    
    /**
     * For example, a description "Not found" with URL u shows as "Not found u".
     */
    public void errorOccurred(String errorDesc, String urlString){
        setError(errorDesc+" "+urlString);
    }  
    
    public void startURLLoading(String url){
        super.startURLLoading(url);
    	// The field is updated after the base class has handled the start, and a null URL leaves
    	// the text unchanged.
    	if( urlStringTextField != null && url != null)
            urlStringTextField.setText(url);        
    }  
    public void paint(Graphics g){
        
        super.paint(g);
    }	

	/**
	 * A null or empty word is ignored; otherwise TestDOMSupport builds a script for the word and
	 * the page runs it.
	 */
	public void highlightWord(String word){
		if( word == null || word.length()<1)
			return;
		TestDOMSupport testDOMSupport = new TestDOMSupport(word);
		runJS( testDOMSupport.getQuery());
	}
	  
	/**
	 * Walks the page body on the Java side through DOMDocument and highlights a fixed word with
	 * processNode.
	 */
	protected void testDOM1(){
		DOMDocument document = new DOMDocument(this);
		Element bodyElement = document.getBodyElement();
		System.out.println("Test DOM. bodyElement "+bodyElement);
		if( bodyElement == null )
		    return;
        String wordToFind="Grokker";
        processNode(bodyElement,wordToFind);
        	
	}
    
    // Replaces text nodes containing the query with prefix, highlighted keyword and suffix nodes.
    private void processNode(Node node, String query){
        if( node == null || query == null)
            return;
        
        // Only text nodes are split; every other child is searched recursively. Because text is
        // trimmed first, the pieces lose the original leading and trailing whitespace.
        NodeList children = node.getChildNodes();
        if( children == null )
            return;
            
        for(int i=0; i<children.getLength(); i++) {
            if( children.item(i).getNodeType() == Node.TEXT_NODE){
                String text = ((Text)children.item(i)).getData();
                text = text.trim();
                // Trace with children [A = "see Grokker now"] and query "Grokker". After the
                // inserts, the list is [prefix, font, suffix, A] and i = 3. A is removed and i
                // becomes 2. The loop moves i to 3, which ends it, so the suffix is never searched
                // and only the first match in a text node is highlighted.
                Node[] newNodes = searchAndHighlight(node.getOwnerDocument(),text, query);
                
                if( newNodes != null){                
                    if(newNodes[1] != null){
                        node.insertBefore(newNodes[1], children.item(i));
                        i++;
                    }
                    node.insertBefore(newNodes[0], children.item(i));
                    // This relies on the NodeList reflecting the insert, so item(i) is now the
                    // font element that receives the keyword text.
                    children.item(i).appendChild(newNodes[2]);
                    i += 1;
                    if( newNodes[3] != null) {
                        node.insertBefore(newNodes[3], children.item(i));
                        i++;
                    }
                    // At this point i points back at the original text node, which is removed once
                    // its pieces are in place; i-- lets the loop's i++ reach the sibling that
                    // slides into i.
                    node.removeChild(children.item(i--));
                    children = node.getChildNodes();                
                }
            }else{
                // The inserted font elements are never visited, because i is moved past them
                // before the loop continues.
                processNode(children.item(i),query);
            }
        }
    }
    // Returns {font element, prefix text, keyword text, suffix text}; prefix and suffix may be null.
    private Node[] searchAndHighlight(Document document,String text, String query){
        if( text == null || query == null || text.length()<1)
            return null;
        int index = text.indexOf(query);
        if( index < 0 )
            return null;
            
        Node[] newText = new Node[4];
        String keyword = "";
        String prefix = "";
        String suffix = "";
        Element font = document.createElement("font");
        font.setAttribute("color", "yellow");
        newText[0] = font;
        // Both branches pick the same keyword span; the split only avoids building an empty prefix
        // when the match starts the text.
        if( index == 0 ) {
            keyword = text.substring(0, query.length());
        }
        else {
            prefix = text.substring(0, index);
            keyword = text.substring(index, index+query.length());
        }
        // A match that ends the text leaves the suffix empty, so slot 3 stays null.
        if( index + query.length() < text.length()) {
            suffix = text.substring(index+query.length());
        }
        if( prefix.length()>0){
            newText[1] = document.createTextNode(prefix);
        }
        newText[2] = document.createTextNode(keyword);
        if( suffix.length() > 0) {
            newText[3] = document.createTextNode(suffix);
        }
        return newText;
    }
    
    
	/**
	 * Prints the root, lets the NodeWrapper modify the tree, and re-renders. It then prints the
	 * root again so the before and after can be compared, and repaints the component.
	 */
	protected void testDOM(){
		DOMDocument document = new DOMDocument(this);
		Element rootElement = document.getDocumentElement();
		System.out.println("Test DOM. rootElement "+rootElement);
		if( rootElement instanceof NodeWrapper){
			((NodeWrapper)rootElement).printNode();
			((NodeWrapper)rootElement).testNode(document);
			reRenderDocument();
		}
		if( rootElement instanceof NodeWrapper)
			((NodeWrapper)rootElement).printNode();
                     
		repaint();
	}
    /**
     * The title goes to the owner frame; a view built without an owner ignores it.
     */
    public void setURLTitle(String title){
        if( owner != null)
        	owner.setTitle(title);
    }
    public void setURLIcon(ByteBuffer buffer){
        if( iconHolder == null)
            return;
        // The old icon is cleared first, so a null buffer or a failed decode leaves no icon rather
        // than the previous page's.
        iconHolder.setImage(null);            
        if(buffer == null)
            return;
        byte[] data = null;
        try{
            // Reads capacity bytes, so the buffer must be at position 0 with its limit at
            // capacity. Otherwise get throws, the error is printed, and the icon stays empty.
            // ImageIO.read returns null for formats it cannot decode, which also leaves no icon.
            data = new byte[buffer.capacity()];
            buffer.get(data);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            iconHolder.setImage(ImageIO.read(bis));
            bis.close();
        }catch(Throwable t){
            System.out.println("setURLIcon Throwable "+t);
        }
    }
    public void setBackButtonEnable(boolean enable){
        if(backButton!=null)
           backButton.setEnabled(enable);
    }
    public void setForwardButtonEnable(boolean enable){
        if(forwardButton!=null)
           forwardButton.setEnabled(enable);
    }
    
    public void updateCursor(){
        sendMessage(updateCursor);    
    }
    
    /**
     * Always focusable, so the view can take the keyboard focus requested after its window is
     * shown.
     */
    public boolean isFocusable(){
        return true;
    }
    /**
     * After the base class handles the move, the hovered element's link URL is shown in the status
     * label, and non-WebKitElementInfo objects are ignored.
     */
    public void mouseDidMoveOverElement(Object elementInfoObject){
        super.mouseDidMoveOverElement(elementInfoObject);
        if( !(elementInfoObject instanceof WebKitElementInfo))
            return;
        this.setError(((WebKitElementInfo)elementInfoObject).linkURLString);
    }
 	public void loadURL(String url){
        // The status line is cleared before the Loader starts, so an error from an earlier page
        // does not linger.
        setError("");        
           Loader loader = new Loader(url,this);
           loader.start();
    }
    
    public void loadFromString(String html){
        // Passes a null base URL to the two-argument form.
        loadFromString(html, null);
    }
    public void loadFromString(String html,String baseURL){
        setError("");                           
           LoaderFromMemory loader = new LoaderFromMemory(html, baseURL,this);
           loader.start();
    }
}

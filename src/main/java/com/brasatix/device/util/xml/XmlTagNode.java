/*
 * Builds an XML element in memory and writes it as bytes to an OutputStream. Attributes are
 * escaped and appended as text when they are added. Content comes from an XmlContent, wrapped in
 * CDATA unless setCdata(false) was called. Children are written recursively after the content. A
 * node with neither content nor children becomes a self-closing tag, whatever its attributes.
 * toString renders the same bytes through a ByteArrayOutputStream.
 */
package com.brasatix.device.util.xml;

import com.brasatix.device.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class XmlTagNode
{
    private static final Logger2 logger = Logger2.getLogger("NetworkIO");	
    private Vector        children;
    private StringBuffer   attributeText;
    private String         name;
    private XmlContent   content;
    private boolean        cdata = true;

    public XmlTagNode(String name)
    {
        this.name = name;
        this.attributeText = new StringBuffer();        
        this.children = new Vector();
    }

    private static String escapeEntity(char ch) {
        switch(ch) {
        case '<':
            return "&lt;";
        case '>':
            return "&gt;";
        case '"':
            return "&quot;";
        case '&':
            return "&amp;";
        case '\'':
            return "&apos;";
        default:
            return null;
        }
    }

    /**
     * Escapes markup characters, encodes the rest into UTF-8 bytes by hand, then decodes those
     * bytes back into a String. The result equals the escaped input minus dropped control
     * characters.
     */
    private String encodeUtf8(String data) {
    	logger.trace("TagNode","getUTF8String input is : " + data);
        
    	// Sized for the longest output one char can produce; "&quot;" takes six bytes.
    	byte value[] = new byte[data.length() * 6];
        int i = 0;
        // write out the whole string
        for(int y = 0; y < data.length(); y++) {
            char ch = data.charAt(y);
            // Drops control characters other than line feed and carriage return, including tab.
            if(ch < 32 && ch != 10 && ch != 13) continue;

            // check for the very basic encoding
            String ent = escapeEntity((char)ch);
            if(ent != null) {
                byte tmp[] = ent.getBytes();
                for (int x = 0; x < tmp.length; x++) {
                    value[i] = tmp[x];
                    i++;
                }
                continue;
            }


            // check for two byte encoding
            if (ch >= 0x80) {

                // four byte encoding for a surrogate pair
                if (Character.isHighSurrogate(ch) && y + 1 < data.length()
                        && Character.isLowSurrogate(data.charAt(y + 1))) {
                    // A pair encodes one code point: U+1F600 becomes F0, 9F, 98 and 80.
                    int cp = Character.toCodePoint(ch, data.charAt(y + 1));
                    y++;
                    value[i] = (byte) ((cp >> 18) | 0xF0);
                    i++;
                    value[i] = (byte) ((cp >> 12 & 0x3F) | 0x80);
                    i++;
                    value[i] = (byte) ((cp >> 6 & 0x3F) | 0x80);
                    i++;
                    value[i] = (byte) ((cp & 0x3F) | 0x80);
                    i++;
                }
                // three byte encoding
                else if (ch >= 0x800) {
                    /* overflow is intentional */
                    value[i] = (byte) ((ch >> 12) | 0xE0);
                    i++;
                    // For U+20AC the bytes are E2, 82 and AC: the top four bits, then the middle
                    // six, then the low six.
                    value[i] = (byte) ((ch >> 6 & 0x3F) | 0x80);
                    i++;
                     /* overflow is intentional */
                    value[i] = (byte) ((ch & 0x3F) | 0x80);
                    i++;
                }
                else {
                    /* overflow is intentional */
                    value[i] = (byte) ((ch >> 6) | 0xC0);
                    // For U+00E9 this branch writes C3, then A9.
                    i++;
                    /* overflow is intentional */
                    value[i] = (byte) ((ch & 0x3F) | 0x80);
                    i++;
                }
            }
            else {
                // one byte encoding
                value[i] = (byte)ch;
                i++;
            }
        }

        byte buf[] = new byte[i];
        System.arraycopy(value, 0, buf, 0, i);
        // If decoding throws, the original unescaped data is returned instead.
        String rv = data;
        try {
            rv = new String(buf, "UTF-8");
            logger.trace("TagNode","Done converting the byte array to utf 8 string.... :   " + rv);
            
        }
        catch(Exception ex) {
        	logger.error("TagNode","Error in converting the byte array to utf 8 string....",ex);
        }
        
        return rv;
    }

    /**
     * Attributes are ignored here, so a node with attributes but no body still closes itself.
     */
    private boolean isEmpty()
    {
        return this.content == null && this.children.isEmpty();
    }

    private void writeOpenTag(OutputStream writer) throws IOException
    {
        // Each attribute already starts with a space, so none is added after the name.
        writer.write(("<" + name).getBytes());

        if (attributeText.length()!=0) {
            writer.write(attributeText.toString().getBytes());
        }

        writer.write(">".getBytes());
    }

    private void writeChildren(OutputStream writer) throws IOException
    {
        for(int i=0;i<children.size();i++){
            XmlTagNode node = (XmlTagNode) children.elementAt(i);
            node.write(writer);
        }
    }

    private void writeCloseTag(OutputStream writer) throws IOException
    {
        writer.write("</".getBytes());
        writer.write(name.getBytes());        
        writer.write(">".getBytes());
    }

    private void writeEmptyTag(OutputStream writer) throws IOException
    {
        writer.write(("<" + name).getBytes());


        if (attributeText.length()!=0) {
            writer.write(attributeText.toString().getBytes());
        }

        writer.write("/".getBytes());
        writer.write(">".getBytes());
    }

    public void addChild(XmlTagNode node)
    {
        this.children.addElement(node);
    }

    public void setContent(XmlContent content)
    {
        this.content    = content;
    }

    /**
     * Order is open tag, content, children, close tag, so content always precedes child elements
     * inside the same element.
     */
    public void write(OutputStream writer) throws IOException
    {
        if (isEmpty()){
            writeEmptyTag(writer);
            return;
        }

        writeOpenTag(writer);

        if (this.content!=null) {
        	if(this.cdata) writer.write("<![CDATA[".getBytes());
            this.content.writeTo(writer);
            if(this.cdata) writer.write("]]>".getBytes());
        }

        writeChildren(writer);
        writeCloseTag(writer);
    }

    /**
     * Double.toString may produce exponent text, e.g. "1.0E10".
     */
    public void addAttribute(String name,double val)
    {
        addAttribute(name,Double.toString(val));
    }

    public void addAttribute(String name,int val)
    {
        addAttribute(name,Integer.toString(val));
    }

    public void addAttribute(String name,long val)
    {
        addAttribute (name,Long.toString(val));
    }

    public void addAttribute(String name,Object obj)
    {
        if (obj!=null) addAttribute(name,obj.toString());
    }

    /**
     * Adds an attribute as <tt>name='value'</tt>, with the value escaped and
     * UTF-8 encoded. Null values are skipped.
     *
     * @param name key
     * @param val  value
     */
    public void addAttribute(String name,String val)
    {
        // Appends a space, the name and the quoted value, e.g. " title='a&lt;b'". Escaping turns a
        // single quote into &apos;, so a value cannot end its quotes early. Adding a name twice
        // writes it twice.
        if (val!=null) {
            attributeText.append(" ");
            attributeText.append(name);
            attributeText.append("=");
            attributeText.append("'");    
            if (val!=null) attributeText.append(encodeUtf8(val));
            attributeText.append("'");            
        }
    }
    
    /**
     * Indicates if the tags content is to be encapsulated in CDATA tags.
     */
    public void setCdata(boolean yesNo) {
    	this.cdata = yesNo;
    }

    @Override
    public String toString(){
        try
        {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            write(baos);
            // Bytes are decoded with the platform default charset, and an IOException from content
            // is returned as its text.
            return baos.toString();
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }
}

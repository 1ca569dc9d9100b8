package com.brasatix.device.util.xml;

import com.brasatix.collections.EnumerableHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Minimal streaming tag reader; text outside tags is skipped and the stream is read in 2048-byte
 * chunks.
 */
public class XmlReader {
    InputStream   input;
    
    private byte []       buffer;
    private int           position;
    private int           bytesRead;
    
    private boolean		  isStartTag;//true if read tag is a start tag
    private boolean		  isClosed;//indicate if the end of an open tag is found in stream
    private String 		  tagName;//tag name returned from readTag
	private EnumerableHashMap   attributes;//attributes are names and values in the tag
    private String tagContent; // rest of the tag after its name, set by readTagIgnoringDeclarations
    private String 		  text         = "";
    
    private static final String[] entityNames = {
        "&lt;",
        "&gt;",
        "&quot;",
        "&amp;",
        "&apos;",
        "\\12;",
        "&macr;"
        };
    private static final char[] entityChars = { 
        '<',
        '>',
        '"',
        '&',
        '\'',
        (char)18,
        (char)175
        };

    public XmlReader(InputStream in) {
        input = in;
    }

    private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer pendingBytes = ByteBuffer.allocate(0);

    /**
     * Decodes the first length bytes of buffer, after the bytes of a character the previous chunk
     * ended in the middle of; an incomplete character at the end is kept for the next chunk.
     */
    private String decodeChunk(int length) {
        ByteBuffer in = ByteBuffer.allocate(pendingBytes.remaining() + length);
        in.put(pendingBytes);
        in.put(buffer, 0, length);
        in.flip();
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        decoder.decode(in, out, false);
        pendingBytes = in.slice();
        out.flip();
        return out.toString();
    }

    /**
     * Entities are replaced in list order, so "&amp;lt;" becomes "&lt;" and is not decoded again.
     */
    public static String unescape(String str) {

        for(int i = 0; i < entityNames.length; i++) {
            int pos = str.indexOf(entityNames[i]);
            if(pos >= 0) {
                StringBuffer buf = new StringBuffer(str);
                do {
                    // Deletes all but the last char of the entity, which setCharAt then overwrites
                    // with the decoded char.
                    buf.delete(pos, pos + entityNames[i].length() - 1);
                    buf.setCharAt(pos, entityChars[i]);
                    str = buf.toString();
                    pos = str.indexOf(entityNames[i]);
                } while(pos >= 0);
            }
        }
        return str;
    }
    
    /**
     * Values must be quoted with " or '; a double quote anywhere after '=' is preferred over a
     * single one. Parsing stops at the first pair without a closing quote.
     */
    private void parseAttributes(String str) {

        attributes = new EnumerableHashMap();

        int start = 0;
        while(str.length() > 0) {
            int pos = str.indexOf('=', start);
            if(pos < 0) {
                // Marks self-closing tags such as "<a x='1'/>" once no more pairs remain.
                if(str.indexOf("/>") >= 0) {
                    isClosed = true;
                }
                break;
            }
            int equote = str.indexOf('"', pos);
            int end = -1;

            if(equote >= 0) {
                end = str.indexOf('"', equote + 1);
            }
            else {
                equote = str.indexOf('\'', pos);
                if(equote >= 0) {
                    end = str.indexOf('\'', equote + 1);
                }
            }

            if(end < 0) {
                break;
            }
            String nvpName  = str.substring(start,pos).trim();
            String nvpValue = str.substring(equote + 1, end);
            start = end + 1;
            nvpValue = unescape( nvpValue );                
            attributes.put(nvpName,nvpValue);
        }    
    }
    
    public boolean isStartTagRead(){
		return isStartTag;
	}
	
	/**
	 * Indicate if an end tag (with a slash /) is read
	 */
	public boolean isEndTag(){
		return isClosed;
	}
	
    public String readTag()
    {
        try {
    	StringBuffer data = new StringBuffer(256);
    	
    	boolean startTag = false;
    	
    	while(true) {
    	    char currentCharacter;
    	    if(position >= text.length()) {
    	    	
    	    	// Only the bytes read are decoded; a UTF-8 character split across two reads is
    	    	// completed with the next chunk.
    	    	buffer = new byte[2048];
    	        bytesRead = input.read(buffer);
    	        if(bytesRead == -1) break;
    	        
    	        text = decodeChunk(bytesRead);
    	        position = 0;
    	        if(text.length() == 0) continue;
    	    }

    	    currentCharacter = text.charAt(position++);

    	    if(currentCharacter == '<') startTag = true;
    	    if(!startTag) continue;
    	    
            data.append(currentCharacter);
            if (currentCharacter == '>') break;
        }
        
        // Returns null only at end of stream with no tag started; a tag cut off by end of stream
        // is returned partially.
        if(data.length() == 0) return null;
        
        String 		tagBuffer = data.toString();
        int 		indexStr  = tagBuffer.indexOf(' ');
        String 		element   = tagBuffer.trim();
        
        if(indexStr > 0){
        	element = element.substring(0,indexStr);
        }
        
        String 		tagName;
        if(element.startsWith("</")){
        	isStartTag = false;
        	isClosed = true;
        	tagName = element.substring(2);
        } else {
        	isStartTag = true;
        	isClosed = false;
        	tagName = element.substring(1);
        }
        
        if(tagName.endsWith("/>")){
        	tagName = tagName.substring(0,tagName.length()-2).trim();
        } else if(tagName.endsWith(">")){
        	tagName = tagName.substring(0,tagName.length()-1).trim();
        }
        
        
        // Skips '<' plus the name; for an end tag the leftover '/' stays at the front of the
        // attribute text.
        tagBuffer = tagBuffer.substring(tagName.length()+1).trim();    
        parseAttributes(tagBuffer);    
        
        this.tagName = tagName;
        
        return tagName;
        } catch (IOException e) {
            // Keeps readTag free of a throws clause while still surfacing the IOException.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Like readTag but skips "<!" constructs such as comments and DOCTYPE, and keeps the text
     * after the name in tagContent.
     */
    public String readTagIgnoringDeclarations() throws IOException {

        StringBuffer tagBuffer = new StringBuffer(256);

        // set when a '<' was the last character of the buffer; it is replayed after refilling
        boolean closing = false;
    	boolean in_tag  = false;
    	char currentCharacter; 

    	while(true) {

    	    if(position >= text.length()) {
    	    	
    	    	buffer = new byte[2048];
    	        bytesRead = input.read(buffer);
    	        if(bytesRead == -1) break;
    	        
    	        text = decodeChunk(bytesRead);
    	        position = 0;
    	        if(text.length() == 0) continue;
    	    }

    	    if(closing) {
        	    currentCharacter = '<';    	    	
    	    	closing = false;
    	    }
    	    else {
        	    currentCharacter = text.charAt(position++);
    	    }

            if(currentCharacter == '<') {
            	// The next char is needed to test for '!'; if '<' ends the chunk it is replayed
            	// after refilling.
            	if(position >= text.length()) {
            		closing = true;
            		continue;
            	}
            	if('!' != text.charAt(position)) {
            		in_tag = true;
            	}
            }

    	    if(!in_tag) continue;
    	    
            tagBuffer.append(currentCharacter);
            if (currentCharacter == '>') break;
        }
        
        if(tagBuffer.length() == 0) return null;
        
        String 		tagData   = tagBuffer.toString();
        int 		indexStr  = tagData.indexOf(' ');
        String 		element   = tagData.trim();
        
        if(indexStr > 0){
        	element = element.substring(0,indexStr);
        }
        
        String tagName;
        if(element.startsWith("</")){
        	isStartTag = false;
        	isClosed = true;
        	tagName = element.substring(2);
        } else {
        	isStartTag = true;
        	isClosed = false;
        	tagName = element.substring(1);
        }
        
        if(tagName.endsWith("/>")){
        	tagName = tagName.substring(0,tagName.length()-2).trim();
        } else if(tagName.endsWith(">")){
        	tagName = tagName.substring(0,tagName.length()-1).trim();
        }
        
        tagData = tagData.substring(tagName.length()+1).trim();    
        parseAttributes(tagData);    
        
        this.tagContent = tagData;
        this.tagName = tagName;
        
        return tagName;
    }

    
    /**
     * 	Gets the rest of the last tag read by readTagIgnoringDeclarations, after its name.
     */
    public String getTagContent() {
    	return tagContent;
    }
    
    /**
     * Get the map containing all attribute name-value pairs.
     */
    public EnumerableHashMap getAttributes(){
    	return attributes;
    }

}

/*
 * Reads a small XML-like pool configuration and returns one Hashtable per TRSPool element, mapping
 * each child tag name to its trimmed text. parse streams characters, gathering text outside angle
 * brackets and tag content inside them. Each '>' hands the tag to startElement or endElement,
 * which keep a stack of open tags to check nesting. Comments and the XML declaration are skipped.
 * Results build up in the instance, so a second parse on the same object also returns the earlier
 * pools.
 */
package com.brarolin.trs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

class SimpleParser {

    private static final String POOL_ELEMENT_NAME = "TRSPool";

    private Hashtable m_currentHashtable = null;
    
    private Vector m_Vector = null;
    
    private Stack m_Stack = null;

    public SimpleParser() {
        m_Vector = new Vector();
        m_Stack = new Stack();
    }
    
    /**
     * Tags must close in the reverse order they opened; a closing tag with none open is a format
     * error too. The value is the text between the previous tag and this closing tag.
     */
    private void endElement(String name, String value) throws TRSPoolException {
        // An empty stack yields null, which never equals the name, so a stray closing tag fails
        // the same way a mismatched one does.
        String strName = m_Stack.empty() ? null : (String)m_Stack.pop();
        if (! name.equals(strName))
            throw new TRSPoolException("配置文件格式错误:"+name);
        if (name.equals(POOL_ELEMENT_NAME)) {
            if (m_currentHashtable == null)
                throw new TRSPoolException("配置文件格式错误:null");
            m_Vector.addElement(m_currentHashtable);
            m_currentHashtable = null;
        } else {
            // Tags outside any TRSPool, such as the closing TRSPoolConfig, are checked for order
            // but their text is dropped. For example,
            // <TRSPool><ServerPort>8888</ServerPort></TRSPool> yields one table {ServerPort=8888}.
            if (m_currentHashtable != null)
                m_currentHashtable.put(name, value);
        }
    }
    
    public Hashtable[] parse(Reader reader) throws IOException, TRSPoolException {
        if (! (reader instanceof BufferedReader))
            reader = new BufferedReader(reader);
        int c = 0;
        StringBuffer buff = new StringBuffer(2048);
        StringBuffer buffvalue = new StringBuffer(2048);
        boolean bInTag = false;
        while ((c = reader.read()) != -1) {
            if (bInTag) {
                if (c == '>') {
                    bInTag = false;
                    String strName = buff.toString().trim();
                    String strValue = buffvalue.toString().trim();
                    buff = new StringBuffer(2048);
                    buffvalue = new StringBuffer(2048);
                    // The whole text between '<' and '>' is the tag, so a comment ends at its
                    // first '>'.
                    if (strName.startsWith("!--"))  // 如果是注释
                        continue;
                    if (strName.startsWith("/"))
                        endElement(strName.substring(1).trim(), strValue);
                    else
                        startElement(strName);
                } else {
                    // Tabs, carriage returns and line feeds are dropped here and in values, so
                    // text wrapped over lines is joined with no separator.
                    if (c >= 0x20 || c < 0) // 忽略控制字符和TAB 
                        buff.append((char)c);
                }
            } else {
                if (c == '<')
                    bInTag = true;
                else {
                    if (c >= 0x20 || c < 0) // 忽略控制字符和TAB
                        buffvalue.append((char)c);
                }
            }
        }
        // Tags still open at end of input are a format error.
        if (m_Stack.size() != 0)
            throw new TRSPoolException("配置文件格式错误");
        Hashtable[] props = new Hashtable[m_Vector.size()];
        m_Vector.copyInto(props);
        return props;
    }

    private void startElement(String name) throws TRSPoolException {
        // The declaration is not pushed, so it needs no closing tag.
        if (name.startsWith("?xml"))
            return;
        m_Stack.push(name);
        if (name.equals(POOL_ELEMENT_NAME)) {
            // A TRSPool opened inside another TRSPool is rejected.
            if (m_currentHashtable != null) 
                throw new TRSPoolException("配置文件格式错误");
            m_currentHashtable = new Hashtable();
        }
    }
}

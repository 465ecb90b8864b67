/*
 * Helpers over XMLNode trees built by XMLDataReader: one finds the first node with a given name by
 * depth-first search from a file or a node, and the other flattens a subtree into a table from
 * node name to attribute list.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;

import java.util.Enumeration;
import java.util.Hashtable;

public class CommonUtil
{
	/**
	 * Returns null both when no node matches and when reading the file fails, after printing the
	 * stack trace.
	 */
	public static XMLNode getNode(String configFile,String nodeName)
	{
		try
		{
			XMLDataReader reader=new XMLDataReader(configFile);
			XMLNode rootNode=reader.getRootNode();
			return getNode(rootNode,nodeName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks the parent itself first, then each child in order, descending into a non-leaf child
	 * before moving on to the next sibling, so the first match in preorder wins. Each child
	 * examined is printed to standard output.
	 */
	public static XMLNode getNode(XMLNode parent,String nodeName)
	{
		Enumeration children=parent.children();
		if(parent.getNodeName().equals(nodeName))
        {
            return parent;
        }
		while(children.hasMoreElements())
		{
			XMLNode node=(XMLNode)children.nextElement();
			System.out.println("checking the node:"+node);
			if(node!=null)
			{
				if( node.getNodeName()!=null )
				{
					if(node.getNodeName().equals(nodeName))
					{
						return node;
					}
					else if(!node.isLeaf())
                    {
                        XMLNode found = getNode(node, nodeName);
                        if(found != null)
                        {
                            return found;
                        }
                    }
				}

			}
		}
		return null;
	}

    /**
     * Children with a null name or null attribute list are skipped together with their subtrees,
     * since recursion happens only after the put. A name that appears again overwrites the earlier
     * entry, and a null table makes the call do nothing.
     */
    public static void getNodeAsHash(XMLNode root,Hashtable table)
	{
		if(table==null)return;
		Enumeration elements=root.children();
		while(elements.hasMoreElements())
		{
			XMLNode child=(XMLNode)elements.nextElement();
			if(child!=null)
			{
				if(child.getNodeName()!=null  )
				{
					if(child.getAttributeList()!=null)
					{
						table.put(child.getNodeName(),child.getAttributeList());
						if(!child.isLeaf())
                        {
                            getNodeAsHash(child, table);
                        }
					}
									
				}
			}
		}
	}
}

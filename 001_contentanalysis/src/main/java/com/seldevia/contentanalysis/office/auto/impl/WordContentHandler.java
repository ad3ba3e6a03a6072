package com.seldevia.contentanalysis.office.auto.impl;

import com.seldevia.contentanalysis.office.auto.ExternalLink;
import com.seldevia.contentanalysis.office.auto.IOfficeContentHandler;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Variant;

import java.io.File;
import java.util.Iterator;

/**
 * Word specifics of {@link IOfficeContentHandler}
 *
 */
public final class WordContentHandler extends BaseOfficeContentHandler implements
		IOfficeContentHandler
{
	/**
	 * Creates new Microsoft Word initialization request
	 */
	public WordContentHandler() 
	{
		// The ProgID passed to the base class selects which Office application is started.
		super(APPLICATION_NAME);
	}
	
	/**
	 * @see com.seldevia.contentanalysis.office.auto.IOfficeContentHandler#deinitialize()
	 */
	@Override
	public void deinitialize() 
	{
		try
		{
			if(getApplication()!=null)
			{
	            boolean is_visible = getApplication().getPropertyAsBoolean("Visible");
	            ActiveXComponent docs = getApplication().getPropertyAsComponent("Documents");
	            docs.getPropertyAsInt("Count"); //result intentionally unused
	            // Quit runs only when Word is hidden, so a visible instance the user works in
	            // stays open.
	            if(!is_visible)
	            	getApplication().invoke("Quit", WORD_DO_NOT_SAVE_CHANGES);
			}
		}
		finally
		{
			// The COM thread is released even when there is no application or a call above throws.
			ComThread.Release();
		}
	}

	/**
	 * If set to <b>true</b> all shapes attached to the document 
	 * are handled for links scanning and patching
	 * @param handleLinks <b>true</b> - to scan shapes; <b>false</b> otherwise. Default is <b>true</b> 
	 */
	public void setHandleShapeLinks(boolean handleLinks) 
	{
		m_handleShapeLinks = handleLinks;
	}

	
	/**
	 * If set to <b>true</b> all fields (which are links) attached to the document 
	 * are handled for links scanning and patching
	 * @param handleLinks <b>true</b> - to scan fields; <b>false</b> otherwise. Default is <b>true</b>
	 */
	public void setHandleFieldLinks(boolean handleLinks) 
	{
		m_handleFieldLinks = handleLinks;
	}
	
	/**
	 * If set to <b>true</b> all inline shapes (which are links) attached to the document 
	 * are handled for links scanning and patching
	 * @param handleLinks <b>true</b> - to scan inline shapes; <b>false</b> otherwise. Default is <b>true</b>
	 */
	public void setHandleInlineShapeLinks(boolean handleLinks) 
	{
		m_handleInlineShapeLinks = handleLinks;
	}

	/**
	 * @return <b>true</b> if Word 2007 inline picture is scanned
	 */
	public boolean getWord2007PictureLinksFound() 
	{
		return m_Word2007PictureLinksFound;
	}


	/**
	 * @see IOfficeContentHandler#scan(String)
	 */
	public void scan(String filename) 
	{
		// Only scan resets the list; patchLinks consumes it and never clears it.
		getExternalLinks().clear();
	    ActiveXComponent docs = getApplication().getPropertyAsComponent("Documents");
        ActiveXComponent doc = 
	    	docs.invokeGetComponent("Open", 
	    			new Variant(getNativeAbsolutePath(filename))
	    			, Variant.VT_FALSE //ConfirmConversions
	    			, Variant.VT_TRUE  //ReadOnly 
	    			, Variant.VT_FALSE //AddToRecentFiles
				);
        try
        {
        	if(m_handleShapeLinks)
        		scanShapeLinks(filename, doc, false);
        	if(m_handleFieldLinks)
        		scanFieldLinks(filename, doc, false);
        	if(m_handleInlineShapeLinks)
        		scanInlineShapes(filename, doc, false);
        }
        finally{
        	// The document is closed even if a scan step throws, so no copy stays open in Word.
        	closeDocument(doc);	
        }
	}
	
	/**
	 * @see IOfficeContentHandler#patchLinks(String)
	 */
	public void patchLinks(String filename) 
	{
	    ActiveXComponent docs = getApplication().getPropertyAsComponent("Documents");
        ActiveXComponent doc = 
	    	docs.invokeGetComponent("Open", 
	    			new Variant(getNativeAbsolutePath(filename))
	    			, Variant.VT_FALSE //ConfirmConversions
	    			, Variant.VT_FALSE //ReadOnly 
	    			, Variant.VT_FALSE //AddToRecentFiles
				);
	    try
	    {
	    	if(m_handleShapeLinks)
	    		scanShapeLinks(filename, doc, true);
	    	if(m_handleFieldLinks)
	    		scanFieldLinks(filename, doc, true);
	    	if(m_handleInlineShapeLinks)
	    		scanInlineShapes(filename, doc, true);

	        // The document must be saved here, because closeDocument discards any unsaved changes.
	        doc.invoke("Save");      
	    }
        finally{
            closeDocument(doc);
        }        
	}
	
	/**
	 * @see IOfficeContentHandler#createTemporaryEmptyFile(String)
	 */
	@Override
	public String createTemporaryEmptyFile(String filename) 
	{
		ActiveXComponent docs = getApplication().getPropertyAsComponent(
				"Documents"
				);
		ActiveXComponent doc   = 
				docs.invokeGetComponent("Add");
		String path;
		String name;
		try
		{
			doc.invoke("SaveAs", new Variant(getNativeAbsolutePath(filename)));
			path = doc.getPropertyAsString("Path");
			name = doc.getPropertyAsString("Name");
		}
		finally
		{
			// The new document is closed right after saving, or after a failed save, so the
			// caller gets a file that is not held open by Word.
			doc.invoke("Close");
		}

    	// The path is built from the Path and Name that Word reports after SaveAs, not from the
    	// argument.
    	return path+File.separator+name;
	}
	
	/**
	 * Extracts shape links data from document
	 * @param filename - document, which value was passed to {@link IOfficeContentHandler#scan(String)}
	 * @param doc - automation Word document
	 * @param doApplyPatch - action to be applied to a found link: extract or patch
	 */
	private void scanShapeLinks(String filename, ActiveXComponent doc, boolean doApplyPatch)
	{
        ActiveXComponent shapes_com = doc.getPropertyAsComponent("Shapes");
        int count = shapes_com.getPropertyAsInt("Count");

        // Word collections are 1-based, so the loop runs from 1 to Count inclusive.
        for (int i = 1; i <= count; i++) {
            ActiveXComponent shape_com = shapes_com.invokeGetComponent(
            		"Item"
            		, new Variant(i)
                );

            Variant link_format = shape_com.getProperty("LinkFormat");
            // Items without a link return a null LinkFormat and are skipped without touching the
            // link list.
            if (!link_format.isNull()) 
            {
                ActiveXComponent lf_com = shape_com.getPropertyAsComponent("LinkFormat");
 
                Variant linktype = lf_com.getProperty("Type");
                if (!linktype.isNull()) 
                {
	                // For shapes, the link type is read from LinkFormat. Fields and inline shapes
	                // read Type from the item itself, so the constants differ per method. Unlisted
	                // types are skipped in both modes, so the list stays aligned.
	                switch (linktype.getInt()) 		                
	                {                    	
	                case WORD_LINK_TYPE_OLE:
	                case WORD_LINK_TYPE_PICTURE:
	                case WORD_LINK_TYPE_TEXT:
	                	String link = lf_com.getPropertyAsString("SourceFullName");
	                	if(doApplyPatch)
	                	{
                    		// Patch mode consumes the list built by scan from its head, one entry
                    		// per link visited. Scan and patch must therefore walk shapes, fields
                    		// and inline shapes in the same order, with the same flags. If the
                    		// list runs out, next() throws NoSuchElementException.
                    		Iterator<ExternalLink> iPatchLink = getExternalLinks().listIterator();
                    		String newLinkPath = iPatchLink.next().getPath();
    	            		lf_com.setProperty("SourceFullName", newLinkPath);
                    		iPatchLink.remove();
	                	}
	                	else
	                	{
		                	ExternalLink foundLink = new ExternalLink(
		                			link
		                			,decode(
		                				getNativeAbsolutePath(link, filename)
		                				)
		                			);
		                	getExternalLinks().add(foundLink);
	                	}                	
	                		break;
	                default:
	                	break;
	                }
                }
            }
        }
 	}
	
	/**
	 * Extracts field links data from document
	 * @param filename - document, which value was passed to {@link IOfficeContentHandler#scan(String)}
	 * @param doc - automation Word document
	 * @param doApplyPatch - action to be applied to a found link: extract or patch
	 */
	private void scanFieldLinks(String filename, ActiveXComponent doc, boolean doApplyPatch) 
	{
        ActiveXComponent fields_com = doc.getPropertyAsComponent("Fields");
        int count = fields_com.getPropertyAsInt("Count");

        for (int i = 1; i <= count; i++) {
            ActiveXComponent field_com = 
            	fields_com.invokeGetComponent("Item", new Variant(i));

            Variant link_format = field_com.getProperty("LinkFormat");
            if (!link_format.isNull()) 
            {
                // This is the field's own Type, not the LinkFormat type used for shapes.
                Variant linktype = field_com.getProperty("Type");
                if (!linktype.isNull()) 
                {
                	ActiveXComponent lf_com = null;
                	String link = null;
	                switch (linktype.getInt()) 		                
	                {                    	
	                case WORD_FIELD_LINK:
	                case WORD_FIELD_TEXT:
	                	lf_com = field_com.getPropertyAsComponent("LinkFormat");
	                	link = lf_com.getPropertyAsString("SourceFullName");
		               	if(doApplyPatch)
	                	{
                    		// Takes the head of the list built by scan, so this relies on the same
                    		// visiting order as scanShapeLinks and scanInlineShapes.
                    		Iterator<ExternalLink> iPatchLink = getExternalLinks().listIterator();
                    		String newLinkPath = iPatchLink.next().getPath();
    	            		lf_com.setProperty("SourceFullName", newLinkPath);
                    		iPatchLink.remove();
	                	}
	                	else
	                	{
		                	ExternalLink foundLink = new ExternalLink(
		                			link
		                			,decode(
		                				getNativeAbsolutePath(
		                						link
		                						, filename
		                						)
		                				)
		                			);
		                	getExternalLinks().add(foundLink);
	                	}                	
	                	break;

	                // On Word 2007 and later, these links are left to scanInlineShapes.
	                case WORD_FIELD_PICTURE: //only before Word 2007; newer versions are handled as inline shapes
	                	if(getApplicationVersion() >= WORD_2007_VERSION)
	                		break;

	                	lf_com = field_com.getPropertyAsComponent("LinkFormat");
	                	link = lf_com.getPropertyAsString("SourceFullName");
	                	if(doApplyPatch)
	                	{
                    		// Same head-of-list rule as the other patch branches; the version
                    		// check above must give the same result in scan and patch, or the list
                    		// shifts.
                    		Iterator<ExternalLink> iPatchLink = getExternalLinks().listIterator();
                    		String newLinkPath = iPatchLink.next().getPath();
    	            		lf_com.setProperty("SourceFullName", newLinkPath);
                    		iPatchLink.remove();
	                	}
	                	else
	                	{
		                	ExternalLink foundLink = new ExternalLink(
		                			link
		                			,decode(
		                				getNativeAbsolutePath(link, filename)
		                				)
		                			);
		                	getExternalLinks().add(foundLink);
	                	}                	
	                	break;
	                	
	                default:
	                	break;
	                }
                }
            }
        }
	}

	/**
	 * Extracts inline shape links data from document
	 * @param filename - document, which value was passed to {@link IOfficeContentHandler#scan(String)}
	 * @param doc - automation Word document
	 * @param doApplyPatch - action to be applied to a found link: extract or patch
	 */
	private void scanInlineShapes(String filename, ActiveXComponent doc, boolean doApplyPatch) 
	{
		// This is the inverse of the version check on field pictures, so each picture link is
		// handled either as a field or as an inline shape, never as both.
		if(getApplicationVersion() < WORD_2007_VERSION)
			return;
		
        ActiveXComponent shapes_com = doc.getPropertyAsComponent("InlineShapes");
        int count = shapes_com.getPropertyAsInt("Count");

        for (int i = 1; i <= count; i++) {
        	ActiveXComponent shape_com = shapes_com.invokeGetComponent(
                    "Item"
                    , new Variant(i)
        			);

            Variant link_format = shape_com.getProperty("LinkFormat");
            if (!link_format.isNull()) 
            {
                Variant linktype = shape_com.getProperty("Type");
                if (!linktype.isNull()) 
                {
	                switch (linktype.getInt()) 		                
	                {                    	
	                case WORD_INLINESHAPE_PICTURE:
	                	ActiveXComponent lf_com = 
	                		shape_com.getPropertyAsComponent("LinkFormat");
	                	String link = lf_com.getPropertyAsString("SourceFullName");
	                	if(doApplyPatch)
	                	{
                    		// Takes the head of the list built by scan; this is the last group
                    		// visited, so leftover entries mean scan and patch saw different
                    		// links.
                    		Iterator<ExternalLink> iPatchLink = getExternalLinks().listIterator();
                    		String newLinkPath = iPatchLink.next().getPath();
    	            		lf_com.setProperty("SourceFullName", newLinkPath);
                    		iPatchLink.remove();
	                	}
	                	else
	                	{
		                	ExternalLink foundLink = new ExternalLink(
		                			link
		                			,decode(
		                				getNativeAbsolutePath(link, filename)
		                				)
		                			);
		                	getExternalLinks().add(foundLink);
		                	// Set only in scan mode and never reset in this class, so it stays
		                	// true for any such link seen since this handler was created.
		                	m_Word2007PictureLinksFound = true;
	                	}                	
	                	break;
	                default:
	                	break;
	                }
                }
            }
        }
	}
	
	/**
	 * Closes document without saving changes 
	 * @param doc - automation Word document
	 */
	private void closeDocument(ActiveXComponent doc)
	{
        // Marking the document as saved lets Close finish without a save prompt, even if patching
        // changed it and Save was not reached.
        doc.setProperty("Saved", Variant.VT_TRUE); 
        doc.invoke("Close", WORD_DO_NOT_SAVE_CHANGES);		
	}
	
	/**
	 * Requires scansions and patching of shape links 
	 * while handling a document
	 */
	private boolean m_handleShapeLinks      		= true;
	/**
	 * Requires scansions and patching of field links 
	 * while handling a document
	 */
	private boolean m_handleFieldLinks      		= true;

	/**
	 * Requires scansions and patching of inline shape links 
	 * while handling a document
	 */
	private boolean m_handleInlineShapeLinks 		= true;

	/**
	 * True if Word 2007 picture found
	 */
	private boolean m_Word2007PictureLinksFound 	= false;
	
	/**
	 * Word specific constants
	 */
	private final static int   WORD_FIELD_LINK				 = 56;
	private final static int   WORD_FIELD_PICTURE			 = 67;
	private final static int   WORD_FIELD_TEXT				 = 68;
	private final static int   WORD_INLINESHAPE_PICTURE		 = 4;
	private final static int   WORD_LINK_TYPE_OLE            = 0;
	private final static int   WORD_LINK_TYPE_PICTURE        = 1;
	private final static int   WORD_LINK_TYPE_TEXT           = 2;
	private final static int   WORD_DO_NOT_SAVE_CHANGES      = 0;
	
	private final static String APPLICATION_NAME			 = "Word.Application";
	/** lowest version of Word 2007
	 */
    private static final float WORD_2007_VERSION = 12.0f;
}

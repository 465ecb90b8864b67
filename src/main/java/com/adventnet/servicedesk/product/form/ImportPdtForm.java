/*
 * Holds the inputs of a product import form (the uploaded file, the current step and the file
 * encoding), each stored and returned unchanged through a getter and setter pair.
 */
package com.adventnet.servicedesk.product.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Logger;

import org.apache.struts.upload.FormFile;

public class ImportPdtForm  extends ActionForm
{

	private static Logger logger = Logger.getLogger(ImportPdtForm.class.getName());
    private FormFile theFile;
    /**
     * Starts as null, so getStep returns null until setStep is called.
     */
    String step = null;
  
    String arrow = null;
    
    /**
     * Also null until setFileEncoding sets it, and nothing here checks or defaults the value.
     */
    String fileEncoding = null;
    
    public void setStep(String step){
        this.step=step;
   }

   public String getStep(){
      return step;
   }
    
    public FormFile getTheFile() {
        return theFile;
    }

    public void setTheFile(FormFile theFile) {
        this.theFile = theFile;
    }
    
     public void setFileEncoding(String fileEncoding){
        this.fileEncoding = fileEncoding;
   }

   public String getFileEncoding(){
      return fileEncoding;
   } 

  
    
}

package de.seldelia.plugins.customscript.sar;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Overrides the StandardMBean hooks that build MBeanInfo, so consoles show readable texts and
 * parameter names. Anything not matched keeps the StandardMBean default.
 */
public class CustomScriptManagementMBeanJavadoc extends StandardMBean{
	
	/**
	 * Used when the subclass is itself the implementation, as CustomScriptManagement is.
	 */
	public CustomScriptManagementMBeanJavadoc(Class mbeanInterface)
    		throws NotCompliantMBeanException{
       super(mbeanInterface);
	}   	
    
    /**
     * Used when a separate implementation object is passed; it must implement mbeanInterface.
     */
    public CustomScriptManagementMBeanJavadoc(Object implementation,
                                               Class mbeanInterface)
        throws NotCompliantMBeanException {
        super(implementation, mbeanInterface);
    }

 /*
  * String getDescription(MBeanInfo info) {...}
  * This method is called by the various MBeanInfo implementations of Dynamic MBeans to obtain the description
  * of the getMBeanInfo().getDescription() value.
  * 
  */
 	protected String getDescription(MBeanInfo info) {
		// The bean-level description is always the empty string.
		return "";
	}
   
   
 /*
  * String getDescription(MBeanAttributeInfo info)
  * This method is called by the various MBeanInfo implementations of Dynamic MBeans to obtain the 
  * description of attribute in the attribute array of getMBeanInfo().getAttributes().
  */
  
  protected String getDescription(MBeanAttributeInfo info) 
  	{

		String desc = "";

		// These are attribute names derived from getters by dropping "get" (getAllScripts gives
		// AllScripts). They are compared case-sensitively.
		if (info.getName().equals("AllScripts")) {
			desc = "";
		} 

		else if (info.getName().equals("CacheSize")) {
			desc = "";
		} 
		
		else if (info.getName().equals("CacheReport")) {
			desc = "";
		} 
		
		else {
			desc = super.getDescription(info);
		}
		return desc;
	}
	
	
   /*
    * String getDescription(MBeanOperationInfo info)
    * This method is called by the various MBeanInfo implementations of Dynamic MBeans to obtain the
    * description of the operation in the operation array of getMBeanInfo().getOperations().
    */
	protected String getDescription(MBeanOperationInfo info) {
		String desc = "";
		 // Matching uses only the operation name, so every overload of invalidateScriptCache or
		 // removeFromCache gets the text of the first branch whose name matches.
		 if (info.getName().equals("removeCustomScript")) {
	         desc = "Remove a script from the databse";
		 }
		 else if (info.getName().equals("createFromFileCustomScript")) {
		     desc = "Create a script entry within the databse with from a given file";
		 }
		 else if (info.getName().equals("createCustomScript")) {
		     desc = "Create a script";
		 }
		 else if (info.getName().equals("saveToFile")) {
             desc = "Get a script form the databse an store it in a local file";
         }
		 else if (info.getName().equals("updateFromFile")) {
	         desc = "Upload a new scoure file for a given script";
		 }
		 else if (info.getName().equals("clearCache")) {
	          desc = "clears the script cache";
	      }
		 else if (info.getName().equals("clearGroovyCLCache")) {
	          desc = "clears the Groovy classloader cache";
		 }
		 else if (info.getName().equals("invalidateScriptCache")) {
	          desc = "";
		 }
		 else if (info.getName().equals("invalidateScriptCache")) {
	         desc = "";
		 }
		 else if (info.getName().equals("invalidateScriptCache")) {
	         desc = "";
		 }
		 else if (info.getName().equals("removeFromCache")) {
	         desc = "";
		 }
		 else if (info.getName().equals("removeFromCache")) {
	          desc = "";
		 }
		 else {
			desc = super.getDescription(info);
		 }
		return desc;
	}
	
	
   /*
    * String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence)
    * This method is called by the various MBeanInfo implementations of Dynamic MBeans to obtain the description
    * of the parameter in the Signature array of getMBeanInfo().getOperations().
    */
	protected String getDescription(MBeanOperationInfo op,
                                       MBeanParameterInfo param,
                                       int sequence) {
		String desc = "";
		 // sequence is the zero-based position in the operation's signature; for example, sequence
		 // 4 of createFromFileCustomScript is the source file path. These positions must follow
		 // the parameter order in the interface.
		 if (op.getName().equals("removeCustomScript") && sequence==0) {
	         desc = "the scripts key";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==0) {
		     desc = "the entry point";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==1) {
		     desc = "the script's name";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==2) {
		     desc = "the execution order";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==3) {
		     desc = "the script's language";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==4) {
		     desc = "the scripts's source file";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==5) {
		     desc = "script is enabled or not";
		 }
		 else if (op.getName().equals("createCustomScript") && sequence==0) {
		     desc = "the custom script to create";
		 }
		 else if (op.getName().equals("saveToFile") && sequence==0) {
             desc = "the scripts key";
         }
		 else if (op.getName().equals("saveToFile") && sequence==1) {
             desc = "the output file";
         }
		 else if (op.getName().equals("updateFromFile") && sequence==0) {
	          desc = "the scripts key";
		 }
		 else if (op.getName().equals("updateFromFile") && sequence==1) {
	          desc = "the input file";
		 }
		 else {
			// Parameters not listed above keep the StandardMBean default description.
			desc = super.getDescription(op,param,sequence);
		 }
		return desc;
	}
	
	
   /*
    * String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
    * This method is called by the various MBeanInfo implementations of Dynamic MBeans to obtain name of
    * the parameter in the Signature array of getMBeanInfo().getOperations().
    */
	
	protected String getParameterName(MBeanOperationInfo op,
                                         MBeanParameterInfo param,
                                         int sequence)
    {
		String pname = "";
		 // Standard MBean introspection does not carry the source parameter names, so they are
		 // restated here by position. Keep these in step with the interface and with the
		 // descriptions above.
		 if (op.getName().equals("removeCustomScript") && sequence==0) {
	         pname = "scriptId";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==0) {
		     pname = "entryPoint";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==1) {
		     pname = "name";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==2) {
		     pname = "scriptOrder";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==3) {
		     pname = "language";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==4) {
		     pname = "sourceFile";
		 }
		 else if (op.getName().equals("createFromFileCustomScript") && sequence==5) {
		     pname = "enabled";
		 }
		 else if (op.getName().equals("createCustomScript") && sequence==0) {
		     // This is only the name shown through JMX and may differ from the Java parameter
		     // name.
		     pname = "script";
		 }
		 else if (op.getName().equals("saveToFile") && sequence==0) {
             pname = "scriptId";
         }
		 else if (op.getName().equals("saveToFile") && sequence==1) {
             pname = "sourceFile";
         }
		 else if (op.getName().equals("updateFromFile") && sequence==0) {
	          pname = "scriptId";
		 }
		 else if (op.getName().equals("updateFromFile") && sequence==1) {
	          pname = "sourceFile";
		 }
		 else {
			// Operations not listed keep the StandardMBean generated parameter names.
			pname = super.getParameterName(op,param,sequence);
		 }
		return pname;
	 }

}

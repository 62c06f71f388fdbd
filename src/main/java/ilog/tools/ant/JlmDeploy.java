/*
 * An Ant task that runs the class ilog.jlm.deploy.JlmDeploy in a forked JVM, with failonerror set,
 * after checking its attributes and turning them into a command line. The setters only store
 * values, and the two list attributes are split on commas. execute checks the required attributes
 * and checks that each product entry has two tokens. It then adds the options in a fixed order,
 * with input last. It also sets the ilog.jlm.deploy.config system property, from configfile or
 * from a products.xml found relative to the jar holding this class.
 */
package ilog.tools.ant;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Environment;

public class JlmDeploy extends Java {

	
	private String application;
	private String input;
	private String output;
	private String[] products;
	private String[] nowarnings;
	private boolean warningserrors;
	private boolean crypt;

	private String configfile;
	
	public void setApplication(String arg){
		this.application=arg;
	}

	public void setInput(String arg){
		this.input=arg;
	}
	public void setInput(File arg){
		this.input=arg.toString();
	}

	public void setOutput(String arg){
		this.output=arg;
	}

	public void setOutput(File arg){
		this.output=arg.toString();
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones, so "A 1.0, ,B 2.0" gives ["A
	 * 1.0","B 2.0"]; each call replaces the previous array.
	 */
	public void setProducts(String arg){
		ArrayList tokens=new ArrayList();
		
		StringTokenizer tokenizer=new StringTokenizer(arg,",");
		while (tokenizer.hasMoreTokens()){
			String token=tokenizer.nextToken().trim();
			if (token.length()>0){
				tokens.add(token);
			}
		}
		products=(String[]) tokens.toArray(new String[0]);
	}

	/**
	 * Uses the same comma splitting as setProducts; each entry later becomes its own --no-warning
	 * option.
	 */
	public void setNowarnings(String arg){

		ArrayList tokens=new ArrayList();
		
		StringTokenizer tokenizer=new StringTokenizer(arg,",");
		while (tokenizer.hasMoreTokens()){
			String token=tokenizer.nextToken().trim();
			if (token.length()>0){
				tokens.add(token);
			}
		}
		nowarnings=(String[]) tokens.toArray(new String[0]);
	}

	public void setWarningserrors(boolean arg){
		this.warningserrors=arg;
	}

	public void setCrypt(boolean arg){
		this.crypt=arg;
	}


	public void setConfigfile(String arg){
		this.configfile=arg;
	}

	
	public void execute() throws BuildException {

		if (application==null){
			throw new BuildException("JlmDeploy: The 'application' attribute must be specified.");
		}
		if (input==null){
			throw new BuildException("JlmDeploy: The 'input' attribute must be specified.");
		}
		// products is null only if setProducts was never called; an attribute made only of commas
		// and spaces gives an empty array, which the next check catches.
		if (products==null){
			throw new BuildException("JlmDeploy: The 'products' attribute must be specified.");
		}
		if (products.length==0){
			throw new BuildException("JlmDeploy: The 'products' attribute is empty.");
		}
		
		
		// Each entry must have exactly two space-separated tokens, such as "X 7.5"; this check
		// lets the later loop call nextToken twice without a NoSuchElementException.
		for (int i = 0; i < products.length; i++) {
			int count = 0;
			StringTokenizer tokenizer = new StringTokenizer(products[i], " ");
			while (tokenizer.hasMoreTokens()) {
				tokenizer.nextToken();
				count++;
			}
			if (count != 2) {
				throw new BuildException("JlmDeploy: In the 'products' attribute, the element '"
						+ products[i] + "'is not of the form 'product version-number'.");
			}
		}
		
		// The order is application, optional output, products, no-warnings, then the flags, with
		// input added last as the positional argument.
		Vector args = new Vector();
		

		args.add("--application");
		args.add(application);
		
		if (output!=null){
			args.add("--output");
			args.add(output);
		}					
		
		
		for (int i = 0; i < products.length; i++) {
			StringTokenizer tokenizer=new StringTokenizer(products[i]," ");
			
			String prodname = tokenizer.nextToken();
			String version = tokenizer.nextToken();
			
			args.add("--product");
			args.add(prodname);
			args.add(version);
		}
		

		
		if (nowarnings!=null){
			for (int i = 0; i < nowarnings.length; i++) {
				args.add("--no-warning");
				args.add(nowarnings[i]);
			}
		}
		
		if (this.warningserrors){
			args.add("--warnings-errors");
		}
		
		if (this.crypt){
			args.add("--crypt");
		}
		
		args.add(input);

		
		// Configures the JlmDeploy ant task as an external process.
		super.setFork(true);
		super.setFailonerror(true);
		
		// An explicit configfile takes precedence; otherwise the property is set only when this
		// class was loaded from a file-based jar named jlm-tools.jar, and in any other case no
		// config property is passed.
		if (configfile != null) {
			File configFile = new File(configfile);
			Environment.Variable sysprop = new Environment.Variable();
			sysprop.setKey("ilog.jlm.deploy.config");
			sysprop.setFile(configFile);
			super.addSysproperty(sysprop);
		} else {

			// Locate products.xml relative to the jlm-tools.jar holding this class.
	        URL url=JlmDeploy.class.getResource("/ilog/tools/ant/JlmDeploy.class");
	        if (url!=null){
	        	String urlstring=url.toString();
	        	if (urlstring.startsWith("jar:")){
	        		int bang=urlstring.lastIndexOf('!');
	        		// For "jar:file:/opt/x/lib/jlm-tools.jar!/ilog/..." this gives
	        		// "file:/opt/x/lib/jlm-tools.jar", and installdir becomes "/opt/x/lib/", with any
	        		// escape such as %20 decoded.
	        		String jar=urlstring.substring(4,bang);
	        		if (jar.startsWith("file:") && jar.endsWith("jlm-tools.jar")){
	        			String installdir=URI.create(jar.substring(0,jar.length()-"jlm-tools.jar".length())).getPath();
	    	        	
	        			
	        			// Resolved against the jar's directory, so "/opt/x/lib/" gives
	        			// "/opt/x/lib/../bin/jlmdeploy/data/products.xml"; the file's existence is
	        			// not checked here.
	        			File configFile=new File(installdir,"../bin/jlmdeploy/data/products.xml");
	    	        	Environment.Variable sysprop=new Environment.Variable();
	    			    sysprop.setKey("ilog.jlm.deploy.config");
	    			    sysprop.setFile(configFile);
	    			    super.addSysproperty(sysprop);
	        		}
	        	}
	        }
		}
		
		super.setClassname("ilog.jlm.deploy.JlmDeploy");
		// Each value becomes exactly one command-line argument, so a path or version containing
		// spaces is not split further.
		for (int i = 0; i < args.size(); i++) {
			super.createArg().setValue((String)args.elementAt(i));
		}
		
		try {
			super.execute();
		} catch (BuildException be) {
			// The same exception is rethrown after printing, so the build still fails.
			be.printStackTrace();
			throw be;
			
		}
		
	}

}

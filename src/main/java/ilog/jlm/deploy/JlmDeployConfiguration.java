package ilog.jlm.deploy;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The deploy configuration: the register methods a deployed .jar file must call, and the products
 * each package needs. It is read from the XML file that the system property
 * ilog.jlm.deploy.config names; without one, the configuration is empty.
 */
class JlmDeployConfiguration {
    static final String configProperty = "ilog.jlm.deploy.config";

    /**
     * A package, with its prefix ending in '.', and the products that can serve it.
     */
    static class PackageRule {
        String packagePrefix;
        String[] products;
    }

    private String[] registerFunctions = new String[0];
    private PackageRule[] packageRules = new PackageRule[0];

    JlmDeployConfiguration() {
        String fileName = System.getProperty(configProperty);
        if (fileName == null || !new File(fileName).isFile())
            return;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
            NodeList registers = document.getElementsByTagName("register");
            String[] functions = new String[registers.getLength()];
            for (int i = 0; i < functions.length; i++)
                functions[i] = ((Element) registers.item(i)).getAttribute("method");
            NodeList packages = document.getElementsByTagName("package");
            PackageRule[] rules = new PackageRule[packages.getLength()];
            for (int i = 0; i < rules.length; i++) {
                Element element = (Element) packages.item(i);
                rules[i] = new PackageRule();
                rules[i].packagePrefix = element.getAttribute("name") + ".";
                NodeList products = element.getElementsByTagName("product");
                rules[i].products = new String[products.getLength()];
                for (int j = 0; j < products.getLength(); j++)
                    rules[i].products[j] = ((Element) products.item(j)).getAttribute("name");
            }
            registerFunctions = functions;
            packageRules = rules;
        } catch (Exception exception) {
            System.err.println(I18N.format("Cannot read the configuration {0}: {1}", new Object[] { fileName, exception.getMessage() }));
        }
    }

    String[] getRegisterFunctions() {
        return registerFunctions;
    }

    PackageRule[] getPackageRules() {
        return packageRules;
    }
}

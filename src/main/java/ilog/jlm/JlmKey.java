/*
 * Parses one key line in its constructor, which fails with IllegalArgumentException on anything it
 * does not know, and keeps each field for the getters. isNotExpired, isHostValid and
 * isSignatureValid each test one condition and leave the caller to combine them. The signature
 * covers only the text before the last ";signature=", which holds every field the getters return.
 */
package ilog.jlm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One licence key: a line of name=value fields separated by ';', ending with the Base64
 * signature of the text before ";signature=".
 */
public final class JlmKey
{
    // The public half of the key pair that signs licence keys. The private half is kept nowhere.
    private static final String PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmEZHy3jXIHg1wZJAfoERzOK7WPI+FTGE7cc5"
        + "pomyBaVto5tY1R/+VG3FX7ilgcJyejp5DqpFrANsKA5z2DKh1VWAg2g8F+gXd9WwJnwp7aTeSxzB+vxI"
        + "nTN/EUAGpcwIfT6i1lmQM+ENVgcxCPU5PnOLW6cYF4X062yf5UMwwY8YCi8LSvcPMrlC8N9OYNynVvNf"
        + "0kcLrP9UhfSWH8IMSVDCvOdHE9n09w8gAFHVZN3hoWIin+IZErlvko611lFwD408zVgg+lNlkk8wBxJA"
        + "VT85ySDEuum7/3pc798+zJZ3gUc+84w4PEvFJP+HBMY0PMPP1bcIcwHFWUn+PYHkJQIDAQAB";

    private static final String SIGNATURE_FIELD = ";signature=";

    private final String line;
    private final String signedText;
    private final String signature;
    private String moduleName;
    private double moduleVersion;
    private int licenseType;
    private String applicationName;
    private Date expirationDate;
    private int maintenanceEnd;
    private boolean maintenanceStrict;
    private boolean bannerFlag;
    private String host;

    /**
     * Throws IllegalArgumentException when the line is not a key.
     */
    JlmKey(String line)
    {
        this.line = line;
        // The last occurrence is used, so everything before it is signed text, even another
        // ";signature=".
        int signatureIndex = line.lastIndexOf(SIGNATURE_FIELD);
        if (signatureIndex < 0)
            throw new IllegalArgumentException("no signature");
        signedText = line.substring(0, signatureIndex);
        signature = line.substring(signatureIndex + SIGNATURE_FIELD.length());
        // split drops trailing empty strings, so a trailing ";" is accepted, but an empty field
        // between two ";" has no '=' and is rejected.
        String[] fields = signedText.split(";");
        // These flags are needed because 0 is a possible parsed value and cannot mark a missing
        // field.
        boolean hasVersion = false, hasType = false;
        for (int i = 0; i < fields.length; i++)
        {
            int equals = fields[i].indexOf('=');
            if (equals < 0)
                throw new IllegalArgumentException(fields[i]);
            String name = fields[i].substring(0, equals).trim();
            String value = fields[i].substring(equals + 1).trim();
            if (name.equals("product"))
                moduleName = value;
            else if (name.equals("version"))
            {
                // NumberFormatException here, and from Integer.parseInt below, is an
                // IllegalArgumentException, so a bad number rejects the key like any other bad
                // field.
                moduleVersion = Double.parseDouble(value);
                hasVersion = true;
            }
            else if (name.equals("type"))
            {
                licenseType = Integer.parseInt(value);
                hasType = true;
            }
            else if (name.equals("application"))
                applicationName = value;
            else if (name.equals("expiration"))
                expirationDate = endOfDay(value);
            else if (name.equals("maintenance"))
            {
                // This call only checks that the value is a real yyyyMMdd date; the field then
                // keeps that eight-digit number, and stays 0 when the key has no maintenance
                // field.
                endOfDay(value);
                maintenanceEnd = Integer.parseInt(value);
            }
            else if (name.equals("strict"))
                maintenanceStrict = parseBoolean(value);
            else if (name.equals("banner"))
                bannerFlag = parseBoolean(value);
            else if (name.equals("host"))
                host = value;
            else
                throw new IllegalArgumentException(name);
        }
        if (moduleName == null || !hasVersion || !hasType)
            throw new IllegalArgumentException("product, version and type are required");
    }

    private static boolean parseBoolean(String value)
    {
        // Only exactly "true" or "false" is accepted, unlike Boolean.parseBoolean, which reads any
        // other text as false.
        if (!value.equals("true") && !value.equals("false"))
            throw new IllegalArgumentException(value);
        return value.equals("true");
    }

    private static Date endOfDay(String yyyyMMdd)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // Non-lenient parsing rejects impossible days, such as a 13th month, instead of rolling
        // them over.
        format.setLenient(false);
        Date day;
        try
        {
            day = format.parse(yyyyMMdd);
        }
        catch (ParseException pe)
        {
            throw new IllegalArgumentException(yyyyMMdd);
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(day);
        // Moving to the next midnight and then back 1 ms gives 23:59:59.999 of the given day in
        // the default time zone, so a key stays valid through its whole last day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The key's line as it was read.
     */
    String getLine()
    {
        return line;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public double getModuleVersion()
    {
        return moduleVersion;
    }

    public int getLicenseType()
    {
        return licenseType;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public boolean isNotExpired()
    {
        return expirationDate == null || expirationDate.after(new Date());
    }

    public int getMaintenanceEnd()
    {
        return maintenanceEnd;
    }

    public boolean isMaintenanceStrict()
    {
        return maintenanceStrict;
    }

    public boolean getBannerFlag()
    {
        return bannerFlag;
    }

    public boolean isHostValid()
    {
        if (host == null)
            return true;
        try
        {
            // A key without a host matches anywhere; otherwise the host is compared with the local
            // host name, ignoring case, and a host name that cannot be found fails.
            return host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException uhe)
        {
            return false;
        }
    }

    public boolean isSignatureValid()
    {
        try
        {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedText.getBytes(StandardCharsets.UTF_8));
            // Malformed Base64 in the signature throws IllegalArgumentException, and that, like
            // any security failure, gives false rather than an exception.
            return verifier.verify(Base64.getDecoder().decode(signature));
        }
        catch (IllegalArgumentException iae)
        {
            return false;
        }
        catch (java.security.GeneralSecurityException gse)
        {
            return false;
        }
    }
}

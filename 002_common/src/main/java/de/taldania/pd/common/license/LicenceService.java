/*
 * Loads an encrypted, Java-serialized licence object and checks it against a product id and the
 * current date. Loading decrypts the stream with a symmetric key from CryptoService. It then
 * deserializes through an ObjectInputStream that admits only JDK classes, primitive arrays and
 * classes from this package. Values are read by key from the loaded LicenseClass and cast to the
 * expected type. Any load, cast or validation failure comes out as LicenceException. The static
 * check and killOnFailCheck build a fresh instance from the file path on every call.
 */
package de.taldania.pd.common.license;

import com.google.common.collect.Sets;

import de.taldania.pd.common.cryptography.CryptoException;
import de.taldania.pd.common.cryptography.CryptoService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CryptoService.class);
    
    private static final String INVALID_LICENSE = "Invalid License ";

	public static final String PRODUCT_KEY = "PRODUCT";
    
    public static final String HOLDER_KEY = "HOLDER";
    
    public static final String CREATOR_KEY = "CREATOR";
    
    public static final String ENDDATE_KEY = "ENDDATE";
    
	private static final String KEY = "CHANGEME";
	
	/**
	 * These keys fill the fixed lines of getLicenceInfo, and any other key is listed under
	 * additional infos.
	 */
	private static final Set<String> DEFAULT_KEYS = Sets.newHashSet(PRODUCT_KEY, HOLDER_KEY, CREATOR_KEY, ENDDATE_KEY);

	private final CryptoService cryptoService;
	private final LicenseClass licence;

	public LicenceService(CryptoService cryptoService, String licenseFilePath) {
		this.cryptoService = cryptoService;
		licence = loadLicence(licenseFilePath);
	}

	public LicenceService(CryptoService cryptoService, byte[] licenseByte) {
		this.cryptoService = cryptoService;
		licence = loadLicence(new ByteArrayInputStream(licenseByte));
	}

	public LicenceService(CryptoService cryptoService, LicenseClass licenseClass) {
		this.cryptoService = cryptoService;
		licence = licenseClass;
	}

	/**
	 * Throws LicenceException if the file cannot be read or decrypted, if the product differs, or
	 * if the end date has passed.
	 */
	public static LicenceService check(String productId, String licenseFilePath) {
		LicenceService licenceService =  new LicenceService(new CryptoService(), licenseFilePath);
		licenceService.verifyLicence(productId);
		return licenceService;
	}

	/**
	 * Only LicenceException is caught. On it, the error is logged and the JVM exits with -1. On
	 * success, the short info is logged.
	 */
	public static void killOnFailCheck(String productId, String licenseFilePath) {
		try {
			LicenceService lic = check(productId, licenseFilePath);
			LOGGER.info(lic.getLicenceInfoShort());
		} catch (final LicenceException e) {
			LOGGER.error(e.getMessage(), e);
			System.exit(-1);
		}
	}

	/**
	 * The product is checked before the expiry, so a wrong-product licence reports that reason
	 * even if it has also expired.
	 */
	public void verifyLicence(String productId) {
		checkProduct(productId);
		checkExpirationDate();
	
	}

	/**
	 * Check if the License expiration date is set and then if has expired 
	 */
	private void checkExpirationDate() {
		// When no end date is stored, getEndOfLicence returns Date(Long.MAX_VALUE), so such a
		// licence never expires here. Because the test is after, the licence still passes at the
		// exact end instant.
		if (new Date().after(getEndOfLicence() )) {
			throw new LicenceException(INVALID_LICENSE + ": expired since " + getEndOfLicence());
		}
		
	}

	private void checkProduct(String productId) {
		if (!getLicenceProduct().equals(productId)) {
			throw new LicenceException(INVALID_LICENSE + ": wrong product");
		}
		
	}

	private LicenseClass loadLicence(String licenseFilePath) {
		try (FileInputStream fileStream = new FileInputStream(new File(licenseFilePath))) {
			return loadLicence(fileStream);
		} catch (IOException e) {
			LOGGER.error(INVALID_LICENSE + e.getMessage(), e);
			throw new LicenceException(e);
		}
	}

	private LicenseClass loadLicence(InputStream licenseBytes) {
		try {
			Key key = getCryptoService().getSymKey(KEY);

			InputStream in = getCryptoService().decryptedInputStream(licenseBytes, key);
			// Overriding resolveClass and resolveProxyClass limits which classes deserialization
			// will load. Any class outside isLicenceContentClass fails with InvalidClassException,
			// which is an IOException and so becomes a LicenceException below.
			ObjectInputStream objectStream = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isLicenceContentClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in licence");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
					for (String name : interfaces) {
						if (!isLicenceContentClass(name)) {
							throw new InvalidClassException(name, "Unexpected class in licence");
						}
					}
					return super.resolveProxyClass(interfaces);
				}
			};

			// A stream that holds some other allowed type, such as a String, fails this cast and
			// also becomes a LicenceException.
			return (LicenseClass) objectStream.readObject();
		} catch (CryptoException | IOException | ClassCastException | ClassNotFoundException e) {
			LOGGER.error(INVALID_LICENSE + e.getMessage(), e);
			throw new LicenceException(e);
		}
	}

	private static boolean isLicenceContentClass(final String className) {
		// Primitive array names such as "[I" or "[[B" pass at once. For object arrays the leading
		// brackets and L are stripped, so "[Ljava.lang.String;" is tested as "java.lang.String;"
		// and passes. Any other name must start with "java." or with this package,
		// "de.taldania.pd.common.license.".
		if (className.matches("\\[+[ZBCSIJFD]")) {
			return true;
		}
		final String name = className.replaceFirst("^\\[+L", "");
		return name.startsWith("java.") || name.startsWith(LicenseClass.class.getPackage().getName() + ".");
	}

	public String getLicenceProduct() {
		return getLicenceValue(PRODUCT_KEY, String.class);
	}

	public String getLicenceHolder() {
		return getLicenceValue(HOLDER_KEY, String.class);
	}

	public String getLicenceCreator() {
		return getLicenceValue(CREATOR_KEY, String.class);
	}

	/**
	 * A missing end date, or one that is not exactly a Date, gives the far-future Long.MAX_VALUE
	 * date, which the checks treat as unlimited.
	 */
	public Date getEndOfLicence() {
		if(hasLicenceValue(ENDDATE_KEY, Date.class)) {
			return getLicenceValue(ENDDATE_KEY, Date.class);
        }else {
            return new Date(Long.MAX_VALUE);
        }

	}

	/**
	 * Class.cast lets null through, so a null value is returned as null. Only a type mismatch, or
	 * a NullPointerException raised during the lookup, becomes a LicenceException, and the detail
	 * then appears only in the log.
	 */
	public <T> T getLicenceValue(String key, Class<T> typ) {
		try {
			Object object = getLicence().getValue(key);
			return typ.cast(object);
		} catch (NullPointerException | ClassCastException e) {
			LOGGER.error(e.getMessage(), e);
			throw new LicenceException(INVALID_LICENSE);
		}
	}
	
	/**
	 * The classes must match exactly, so a value whose class is a subclass of typ counts as
	 * absent. A null value makes getClass throw, and the method returns false.
	 */
	private <T> boolean hasLicenceValue(String key, Class<T> typ) {
		try {
			return typ.equals(getLicence().getValue(key).getClass());
		} catch (NullPointerException e) {
			return false;
		}
	}

	public String getLicenceInfo() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

		StringBuilder sb = new StringBuilder();
		sb.append("License for: ");
		sb.append(getLicenceProduct());
		sb.append(System.lineSeparator());
		sb.append("License holder: ");
		sb.append(getLicenceHolder());
		sb.append(System.lineSeparator());
		sb.append("License creator: ");
		sb.append(getLicenceCreator());
		sb.append(System.lineSeparator());
		sb.append("License type: ");
		// This uses the same test as getEndOfLicence, so "Full" appears exactly when the expiry
		// check treats the licence as unlimited.
		if (hasLicenceValue(ENDDATE_KEY, Date.class)) {
			sb.append("Expires on ");
			sb.append(sdf.format(getEndOfLicence()));
		} else {
			sb.append("Full");
		}
		sb.append(System.lineSeparator());
		sb.append("Additional infos: ");
		
		Set<String> allKeys = licence.getValues().keySet();
		// subtract keeps the keys of allKeys that are not in DEFAULT_KEYS.
		Collection<String> additionalKeys = CollectionUtils.subtract(allKeys, DEFAULT_KEYS);
		
		if(additionalKeys.isEmpty()) {
			sb.append("n/a");
		} else {
			for(String key : additionalKeys) {
				sb.append(System.lineSeparator());
				sb.append("-");
				sb.append(key);
				sb.append(": ");
				// The value is fetched as Object, so any stored type is accepted and printed
				// through its toString.
				sb.append((Object) getLicenceValue(key, Object.class));
				
			}
		}

		return sb.toString();
	}
	
	/**
	 * Gives only the holder, plus the end date when an exact Date is stored. Product and creator
	 * are left out.
	 */
	public String getLicenceInfoShort() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		
		StringBuilder sb = new StringBuilder();
		sb.append("Holder: ");
		sb.append(getLicenceHolder());
		if (hasLicenceValue(ENDDATE_KEY, Date.class)) {
			sb.append(" Expires on: ");
			sb.append(sdf.format(getEndOfLicence()));
		}
		
		return sb.toString();
	}

	private CryptoService getCryptoService() {
		return cryptoService;
	}

	public LicenseClass getLicence() {
		return licence;
	}

}

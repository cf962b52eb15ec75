/*
 * Validates, activates, deactivates and modifies software licenses through the license4j
 * LicenseValidator, and reads custom features out of a validated license. Each Product constant
 * bundles the key material and identifiers passed to the validator. A ProductLicense instance
 * pairs one Product with a license string and its type, plus an optional activated string that
 * takes precedence once set. Validation runs in a SwingWorker, and the caller waits on it with
 * growing timeouts. Activation, deactivation and modification each run in their own worker behind
 * a modal ProgressDialog, and each calls validateLicense from its background thread before the
 * server step. The static feature checks then push the license's custom signed features into
 * Feature flags and RvFunctionManager.
 */
package license;

import com.license4j.ActivationStatus;
import com.license4j.DefaultFloatingLicenseInvalidHandlerImpl;
import com.license4j.DefaultFloatingLicenseServerConnectionErrorHandlerImpl;
import com.license4j.DefaultOnlineLicenseKeyCheckTimerHandlerImpl;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ModificationStatus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import license.format.LicenseFormat;

import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class ProductLicense  {

    /**
     * Retry limit for getValidLicense: a timeout is retried while tryNumber is at most 5, so up to
     * six waits happen in all.
     */
    private static final int NB_RETRY_VALIDATE = 5;
	/**
	 * Base wait for each try; try n waits n times this value. With 3 seconds the waits are 3, 6,
	 * 9, 12, 15 and 18 seconds, so at most 63 seconds pass before giving up.
	 */
	private static final int DEFAULT_TIMEOUT_IN_SECONDS = 3;

	public enum ProjectFeature {
		PROJECTID,
		LICCODE,
		LICDNS,
		LICHWID,
		KEYSTRING
	}
	
	/*
	 * Define Product here
	 */
	public enum Product {

		/**
		 * Constant arguments map in order to the constructor: public key, product ID, hidden
		 * string, edition, version, name and company for validation, release date, and license
		 * file prefix. The five nulls leave edition through release date unset, and those nulls
		 * are handed to the validator as they are.
		 */
		MYSURVEYAPPLICATION("30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004bbdfedeb072444ba3a3a1d794d718a8bb77f000d393340cc3139dab6G02818100d5855d8c37869cc9be2aab30b2bd88d1af0ebef7576b86f790c01869017a6c42a64a67e0f38a02466dfd91d57ed5ee23c4d22a878e2088ef8222ddb02a45b58258015c5d52ee61900bf8f2b03563086eebe80ff512b89c6d01a149ced042b5e003RSA4102413SHA512withRSAf4a02f41e130399f721eefb819760e6725eaf2df30ccc8e46b796eb1272fcf7f0203010001",
				                                                     "MS-2015",
				                                                     "YOUR_HIDDEN_STRING_MS",
				                                                     null,
				                                                     null,
				                                                     null,
				                                                     null,
				                                                     null,
				                                                     "MS"),

		MYSURVEYADMIN("30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004056dd2f31ea913b75c558a833a23c89e8b748a5f42c2e0f7b8fd1bf0G82010a0282010100ad867503640df894ab661cced251d766000bfb5d9640ea0acfbfe85836d6691fcad5040ff5d72e785e27e9f2cd4015b983469dd3fca019c7d393a930011d6a67bc2c96700b503903bfd05a6544527fc25b0a0247c918efd30186ba0c03RSA4204813SHA512withRSA697a527f549046b5f209622af9b0fa0c4596c3294888344f25676ec1d9d68f39b0b6ceb0d9f167b67832460a5308d46f6cc3b041da60038378aaa81cb241621c2c752fa42ff58899179342af76f311c54cddadbeab8f723ae30b2f69aa6218d5099ab1163e7750e54a56566371249029d87473e160cefaeffaac0afbf8f9f05cf9c8a689d8eb33076266c7ffa5d17ee099c928e669b4d57fd1ec5c686e01443c869dd8410203010001",
				                                          "MSA-2018",
				                                          "YOUR_HIDDEN_STRING_MSA",
				                                          null,
				                                          null,
				                                          null,
				                                          null,
				                                          null,
				                                          "MSA"),

		MYSURVEYPROJECT("30819f300d06092a864886f70d010101050003818d003081893032301006\n"
		                        + "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"
		                        + "00420ee702f4f28fe81d472b8c8a3741bb4d5e8210752f6ba6a28e88243G\n"
		                        + "0281810099df91b261f3ebea2571352f98cc91cb6946b759b18bdd693289\n"
		                        + "ace39b4abb1779356bf7a9e2c029e28627848eda843a33f3ee5cfde82c51\n"
		                        + "f9a8e20fdfd5ac31eac2bd8238dcc4c2fbd64f888c758366c1ad3294366f\n"
		                        + "b794a5f8de841eb4539503RSA4102413SHA512withRSAcb68bf0c0b87dfc\n"
		                        + "ed23d822b00661f882e0abd62946bc99b42f6c7bd81e4ae0b0203010001\n",
		                        "MSP-2018",
		                        "YOUR_HIDDEN_STRING_MSP",
								null,
		                        null,
		                        null,
		                        null,
		                        null,
		                        "ProjectKey"); 

		/**
		 * Read directly by the enclosing ProductLicense in its validator calls rather than through
		 * the getters, which Java allows for private members of a nested type.
		 */
		private String m_publicKey = "";
		private String m_productID = "";
	    private String m_hiddenString = "";
		private String m_edition = null;
		private String m_version = null;
		private Date   m_currentVersionReleaseDate=null;
		private String m_nameforValidation=null;
		private String m_companyforValidation=null;
		private String m_licFilePrefix = "";
		
		Product(String publicKey, String productID, String hiddenString,
				String edition, String version, 
				String nameforValidation, String companyforValidation,
				Date currentVersionReleaseDate, final String licFilePrefix) {
			m_publicKey = publicKey;
			m_productID = productID;
			m_hiddenString = hiddenString;
			m_edition = edition;
			m_version = version;
			m_nameforValidation = nameforValidation;
			m_companyforValidation = companyforValidation;
			m_currentVersionReleaseDate = currentVersionReleaseDate;
			m_licFilePrefix = licFilePrefix;
		}
		
		/**
		 * Returns the declaration position, so MYSURVEYAPPLICATION is 0, MYSURVEYADMIN 1 and
		 * MYSURVEYPROJECT 2; reordering the constants changes every index.
		 */
		public int  getIndex() {
			return ordinal();
		}		
		
		public String getPublicKey() {
			return m_publicKey;
		}
		
		public String getProductID() {
			return m_productID;
		}
		
		public String getHiddenString(){
			return m_hiddenString;
		}
		
		public String getEdition() {
			return m_edition;
		}
	
		public String getVersion() {
			return m_version;
		}
			
		public String getNameforValidation() {
			return m_nameforValidation;
		}

		public String getCompanyforValidation() {
			return m_companyforValidation;
		}
			
		public String getLicFilePrefix() {
			return m_licFilePrefix;
		}
			
        /**
         * LICENSE4J accepts every product, while CRYPTLEX accepts only MYSURVEYADMIN and
         * MYSURVEYAPPLICATION. For MYSURVEYPROJECT the CRYPTLEX case falls through into default,
         * breaks and reaches the final return false, as does any other format.
         */
        boolean isCompatibleWithLicence(LicenseFormat licFormat) {
        	switch (licFormat) {
			case LICENSE4J:
					return true;
			case CRYPTLEX:
				if(this.equals(MYSURVEYADMIN) || this.equals(MYSURVEYAPPLICATION))
					return true;
			default:
				break;
			}
        	return false;
        }
	}

	
	/*
	 * Attributes.
	 */
	private Product m_product = Product.MYSURVEYAPPLICATION;
	/**
	 * Starts as UNDEFINED and changes only through setLicenseVersion; nothing in this class
	 * derives it from a license.
	 */
	private LicenceVersion m_licenseVersion = LicenceVersion.UNDEFINED;

	/**
	 * The current date for the library user's device.
	 */
	private static final Date m_currentDate = null;

	/**
	 * Hardware ID method used for license key validation.
	 */
	public static int hardwareIDMethod = 0;

	/**
	 * Constant for Type of Feature to Validate
	 */
	public final static int LICENSE_TEXT = 1;
	/**
	 * Values for m_licenseType and m_activatedLicenseType, each selecting one branch of the switch
	 * in validateLicense. The value 0 means no type; it falls to the default branch, which logs an
	 * error and yields null.
	 */
	public final static int LICENSE_FLOATING_KEY = 2;
	public final static int LICENSE_KEY = 3;
	public final static int LICENSE_ONLINE_KEY = 4;
	
	
	/**
	 * Feature to Validate
	 */
	private int m_licenseType = 0;
	/**
	 * Raw license text or key, validated with m_licenseType whenever no activated string applies.
	 */
	private String m_licenseString;
	
	/**
	 * Activated Feature to Validate
	 */
	private int m_activatedLicenseType = 0;
	/**
	 * Set after a completed activation or modification, and cleared on deactivation or by
	 * setLicenseString. When non-null it replaces m_licenseString in validateLicense, unless the
	 * caller asks for the pre-activation check.
	 */
	private String m_activatedLicenseString;

	/**
	 * Host and port are used only by the LICENSE_FLOATING_KEY branch, and the hostname is resolved
	 * again on every validation.
	 */
	private String m_hostname;
	private int m_portnumber = 0;
	/**
	 * Server addresses passed to autoActivate, autoDeactivate, the online-key validation and
	 * modifyLicense respectively; each stays null until assigned.
	 */
	private String m_activationServerAddr = null;
	private String m_deactivationServerAddr = null;
	private String m_validationServerAddr = null;
	private String m_modificationServerAddr = null;
	
	/**
	 * Constructor
	 * 
	 * @param licenseStringOrKey
	 * @param type
	 */
	public ProductLicense(String licenseStringOrKey, int type) {
		// Delegates with a null product, so MYSURVEYAPPLICATION is used.
		this(licenseStringOrKey, type, 0, null);
	}

	public ProductLicense(String licenseStringOrKey, int type, int hardwareIDMethod, Product selectedproduct) {
		// Runs the two-argument constructor first, which picks the default product and the
		// LICENSE_TEXT type with no activated string. The lines below then overwrite the string,
		// the type and the product.
		this((String) null, (Product) null);
		m_licenseString = licenseStringOrKey;
		m_licenseType = type;
		this.m_product = (selectedproduct == null)? Product.MYSURVEYAPPLICATION : selectedproduct;
	}

	public ProductLicense(String activatedLicenseString, Product selectedproduct) {
		// A null product falls back to MYSURVEYAPPLICATION. The given string becomes the activated
		// string, m_licenseString stays null and the type is LICENSE_TEXT, so validation uses the
		// activated string.
		this.m_product = (selectedproduct == null)? Product.MYSURVEYAPPLICATION : selectedproduct;
		this.m_activatedLicenseString = activatedLicenseString;
		m_licenseType = LICENSE_TEXT;
	}

	public ProductLicense() {
		this((String)null, (Product)null);
	}

	/**
	 * Method to validate a specific feature with type
	 * 
	 * @return validated License
	 */
	public License validateLicense() {
		return validateLicense(false);
	}

	/**
	 * Method to validate a specific feature
	 * 
	 * @param BeforeActivation check
	 * 
	 * @return validated License
	 */
	public License validateLicense(boolean BeforeActivation) {
		// Uses DEFAULT_TIMEOUT_IN_SECONDS as the base wait per try.
		return validateLicense(BeforeActivation, DEFAULT_TIMEOUT_IN_SECONDS );
	}
	
	public License validateLicense(int timeoutDialogInSeconds) {
		return validateLicense(false, timeoutDialogInSeconds );
	}	
	
	/**
	 * Runs the library validation on a SwingWorker thread and blocks the caller in getValidLicense
	 * until a result arrives or every timed wait expires. The result is null when the validator
	 * returns none, the host is unknown, the type is not handled or the wait fails.
	 */
	public License validateLicense(boolean BeforeActivation, int timeoutInSeconds) {
		SwingWorker<License, Integer> worker = new SwingWorker<License, Integer>() {
			@Override
			protected void done() {
				Rvlog.logger.info("Validate license done");
				return;
			}

			@Override
			protected License doInBackground() {
				String licenseStringToValidate;
				int licenseStringToValidateType;

				// An activated string wins and is then always treated as LICENSE_TEXT.
				// BeforeActivation forces the raw string with its own type, which activateLicense
				// relies on so that it activates the original license rather than an earlier
				// activation.
				if (m_activatedLicenseString != null && BeforeActivation == false) {
					licenseStringToValidate = m_activatedLicenseString;
					licenseStringToValidateType = LICENSE_TEXT;
				} else {
					licenseStringToValidate = m_licenseString;
					licenseStringToValidateType = m_licenseType;
				}
				
				License validated = null;
				// Example: m_licenseType 3 with no activated string selects LICENSE_KEY. That
				// branch checks the key against the hidden string, the name, the company and the
				// static hardwareIDMethod, not against the product ID and edition.
				switch (licenseStringToValidateType) {
				case ProductLicense.LICENSE_TEXT:
					validated = LicenseValidator.validate(licenseStringToValidate,
					                                          m_product.m_publicKey, 
					                                          m_product.m_productID,
					                                          m_product.m_edition,
					                                          m_product.m_version,
					                                          m_currentDate,
					                                          m_product.m_currentVersionReleaseDate);
					break;
				case ProductLicense.LICENSE_FLOATING_KEY:
					// This branch ignores the license string and contacts a license server at
					// m_hostname and m_portnumber, with handlers supplied for an invalid license
					// and for connection errors.
					InetAddress host;
					try {
						host = InetAddress.getByName(m_hostname);
						validated = LicenseValidator.validate(m_product.m_publicKey, 
						                                          m_product.m_productID, 
						                                          m_product.m_edition,
						                                          m_product.m_version, 
						                                          m_currentDate, 
						                                          m_product.m_currentVersionReleaseDate,
						                                          host, 
						                                          m_portnumber, 
						                                          null,
						                                          new DefaultFloatingLicenseInvalidHandlerImpl("License Invalid, System.exit will be called.", true),
						                                          new DefaultFloatingLicenseServerConnectionErrorHandlerImpl("Server Connection Error, System.exit will be called.", true));
						
					} catch (UnknownHostException e) {
						// An unresolvable hostname is only logged, which leaves validated null.
						Rvlog.logger.error(Rvlog.toString(e));
					}
					break;
				case ProductLicense.LICENSE_KEY:
					validated = LicenseValidator.validate(licenseStringToValidate,
					                                          m_product.m_publicKey,
					                                          m_product.m_hiddenString, 
					                                          m_product.m_nameforValidation,
					                                          m_product.m_companyforValidation,
					                                          hardwareIDMethod);
					break;
				case ProductLicense.LICENSE_ONLINE_KEY:
					// Online keys are checked against m_validationServerAddr; the timer handler is
					// created with false, whereas both floating handlers get true.
					validated = LicenseValidator.validate(licenseStringToValidate,
					                                          m_product.m_publicKey, 
					                                          m_product.m_productID,
					                                          m_product.m_edition, 
					                                          m_product.m_version, 
					                                          m_currentDate,
					                                          m_product.m_currentVersionReleaseDate, 
					                                          m_validationServerAddr, 
					                                          new DefaultOnlineLicenseKeyCheckTimerHandlerImpl("Online Key Validation Error", false));
					break;
				default:
					Rvlog.logger.error("following value {} not managed to validate license!", licenseStringToValidateType);
				}
				return validated;
			}

		};
		// execute schedules the worker on the SwingWorker thread pool, so the calling thread is
		// free to wait on it below.
		worker.execute();
		return getValidLicense(worker, timeoutInSeconds);
	}
	
	private License getValidLicense(SwingWorker<License, Integer> worker, int timeoutDialogInSeconds) {
		return getValidLicense(worker, timeoutDialogInSeconds, 1);
	}

	/**
	 * Waits on the same worker every time rather than starting a new validation. Each retry
	 * stretches the wait to timeoutInSeconds times tryNumber while the background call keeps
	 * running.
	 */
	private License getValidLicense(SwingWorker<License, Integer> validateLicenseWorker, int timeoutInSeconds, int tryNumber) {
		if(validateLicenseWorker==null) {
			Rvlog.logger.error("worker to get validate license undefined!");
			return null;
		}
		License license = null;
		try {
			int timeout  = timeoutInSeconds;
			TimeUnit timeUnit = TimeUnit.SECONDS;
			if(tryNumber > 1) {
				//increase timeout for each try
				timeout  = timeoutInSeconds * tryNumber;
				Rvlog.logger.info("Try number {} to validate license with timeout to {} {}", tryNumber, timeout, timeUnit);
			}
			license = validateLicenseWorker.get(timeout, timeUnit);
			
		} catch (InterruptedException ex) {
			Rvlog.logger.error("InterruptedException while validating licence :");
			Rvlog.logger.error(ex);
			// Restores the interrupt flag so callers up the stack can still see it; null is then
			// returned.
			Thread.currentThread().interrupt();
		} catch (ExecutionException exception) {
			Rvlog.logger.error("ExecutionException while validating licence :");
			Rvlog.logger.error(exception);
		} catch (TimeoutException timeoutException) {
			// Retries by recursion. When tryNumber reaches 6 the timeout is logged as an error and
			// null is returned. Interrupted and execution failures are never retried.
			if(tryNumber > NB_RETRY_VALIDATE) {
				Rvlog.logger.error("Error while validating licence :");
				Rvlog.logger.error(timeoutException);
			}
			else {
				Rvlog.logger.warn("Timeout exception. We will retry!");
				tryNumber = tryNumber + 1;
				license = getValidLicense(validateLicenseWorker, timeoutInSeconds, tryNumber);
			}
		}
		return license;
	}

	/**
	 * Activate License Text
	 * 
	 * @return the activated license, or null on failure
	 */
	public License activateLicense() {
		License result = null;
		// A modal dialog with no owner. Showing it blocks this thread until done hides it, which
		// is why the worker is started first.
		ProgressDialog progress = new ProgressDialog(null, true);

		SwingWorker worker = new SwingWorker() {
			License m_activatedLicense;

			@Override
			protected void done() {
				// done runs on the event dispatch thread after doInBackground finishes, so the
				// activated state is updated before the dialog is hidden and this method resumes.
				// A license that has license text is stored as LICENSE_TEXT; otherwise it is
				// stored as LICENSE_KEY.
				if (m_activatedLicense.getActivationStatus() == ActivationStatus.ACTIVATION_COMPLETED) {
					setActivatedLicenseString(m_activatedLicense.getLicenseString());
					if (m_activatedLicense.getLicenseText() != null)
						setActivatedLicenseType(LICENSE_TEXT);
					else
						setActivatedLicenseType(LICENSE_KEY);
				}
				progress.setVisible(false);
			}

			@Override
			protected License doInBackground() {
				// Validates with BeforeActivation true, so the raw license string, not an earlier
				// activation, goes to the activation server.
				License lic = validateLicense(true);
				m_activatedLicense = LicenseValidator.autoActivate(lic, m_activationServerAddr);
				return m_activatedLicense;
			}
		};
		worker.execute();

		progress.setVisible(true); // block until done.
		try {
			// The dialog is hidden only in done, which runs after the background work completes,
			// so get returns here without a further wait.
			result = (License) worker.get();
		} catch (InterruptedException ex) {
			Rvlog.logger.error(ex);
			Thread.currentThread().interrupt();
		} catch (ExecutionException ex) {
			Rvlog.logger.error(ex);
		}
		return result;
	}

	/**
	 * Deactivate License Text
	 * 
	 * @return the deactivated license, or null on failure
	 */
	public License deactivateLicense() {
		License result = null;
		ProgressDialog progress = new ProgressDialog(null, true);

		SwingWorker worker = new SwingWorker() {
			License m_deactivatedLicense;

			@Override
			protected void done() {
				// Only a completed deactivation clears the activated string and type, so later
				// validation goes back to m_licenseString with m_licenseType.
				if (m_deactivatedLicense.getActivationStatus() == ActivationStatus.DEACTIVATION_COMPLETED) {
					setActivatedLicenseString(null);
					setActivatedLicenseType(0);
				}
				progress.setVisible(false);
			}

			@Override
			protected License doInBackground() {
				// Validates with BeforeActivation false, so an activated string, when set, is the
				// license that gets deactivated.
				License license = validateLicense(false);
				m_deactivatedLicense = LicenseValidator.autoDeactivate(license, m_deactivationServerAddr);
				return m_deactivatedLicense;
			}
		};
		worker.execute();

		progress.setVisible(true); // block until done.
		try {
			result = (License) worker.get();
		} catch (InterruptedException ex) {
			Rvlog.logger.error(ex);
			Thread.currentThread().interrupt();
		} catch (ExecutionException ex) {
			Rvlog.logger.error(ex);
		}
		return result;
	}

	/**
	 * Modify activated license
	 * 
	 * @param modificationKey
	 * @return the modified license, or null on failure
	 */
	public License modifyLicense(String modificationKey) {
		License result = null;

		ProgressDialog progress = new ProgressDialog(null, true);

		SwingWorker worker = new SwingWorker() {
			License m_modifiedLicense;

			@Override
			protected void done() {
				// A fresh modification and one completed earlier both store the returned license
				// string as LICENSE_TEXT; any other status leaves the activated state as it was.
				if (m_modifiedLicense.getModificationStatus() == ModificationStatus.MODIFICATION_COMPLETED
						|| m_modifiedLicense.getModificationStatus() == ModificationStatus.MODIFICATION_COMPLETED_PREVIOUSLY) {
					setActivatedLicenseString(m_modifiedLicense.getLicenseString());
					setActivatedLicenseType(LICENSE_TEXT);
				}
				progress.setVisible(false);
			}

			@Override
			protected License doInBackground() {
				License lic = validateLicense(false);
				// modificationKey is captured by the anonymous worker, which requires it to be
				// effectively final.
				m_modifiedLicense = LicenseValidator.modifyLicense(lic, m_modificationServerAddr, modificationKey);
				return m_modifiedLicense;
			}
		};
		worker.execute();

		progress.setVisible(true); // block until done.
		try {
			result = (License) worker.get();
		} catch (InterruptedException ex) {
			Rvlog.logger.error(ex);
			Thread.currentThread().interrupt();
		} catch (ExecutionException ex) {
			Rvlog.logger.error(ex);
		}
		return result;
	}


	public LicenceVersion getLicenseVersion() {
		return m_licenseVersion;
	}

	public void setLicenseVersion(LicenceVersion licenseVersion) {
		this.m_licenseVersion = licenseVersion;
	}

	public int getLicenseType() {
		return m_licenseType;
	}

	public void setLicenseType(int licenseType) {
		this.m_licenseType = licenseType;
	}

	public String getLicenseString() {
		return m_licenseString;
	}

	public void setLicenseString(String licenseString) {
		this.m_licenseString = licenseString;
		// Replacing the raw string drops any activation, so the next validation uses the new
		// string with m_licenseType instead of a stale activated string.
		setActivatedLicenseType(0);
		setActivatedLicenseString(null);
	}

	public String getActivatedLicenseString() {
		return m_activatedLicenseString;
	}

	public void setActivatedLicenseString(String activatedLicenseString) {
		this.m_activatedLicenseString = activatedLicenseString;
	}

	public String getHostname() {
		return m_hostname;
	}

	public void setHostname(String hostname) {
		this.m_hostname = hostname;
	}

	public int getPortnumber() {
		return m_portnumber;
	}

	public void setPortnumber(int portnumber) {
		this.m_portnumber = portnumber;
	}

	public String getModificationServerAddr() {
		return m_modificationServerAddr;
	}

	public void setModificationServerAddr(String modificationServerAddr) {
		this.m_modificationServerAddr = modificationServerAddr;
	}

	public int getActivatedLicenseType() {
		return m_activatedLicenseType;
	}

	public void setActivatedLicenseType(int activatedLicenseType) {
		this.m_activatedLicenseType = activatedLicenseType;
	}

	
	//Custom feature key holding the licence version
	public static final String LICENCE_KEY_FEATURE  = "LIC";
	
	
	/**
	 * Extract LicenceVersion from License custom feature
	 * 
	 * @param lic
	 * @return LicenceVersion
	 */
	public static LicenceVersion CheckLicenceFromCustomFeature(License lic){
		// Returns null when lic or its license text is null. Otherwise it returns UNDEFINED when
		// the LIC feature is missing or LicenceVersion.fromString gives null, and the parsed
		// version in every other case.
		LicenceVersion licenceFromfeature = null;
		String licenceTest = null;
		
		if (lic != null && lic.getLicenseText()!=null) {
			//Get test licence condition variable
			licenceTest =  lic.getLicenseText().getCustomSignedFeature(LICENCE_KEY_FEATURE);
			if(licenceTest!=null)
				licenceFromfeature = LicenceVersion.fromString(licenceTest, true);
			if(licenceFromfeature == null) {
				licenceFromfeature = LicenceVersion.UNDEFINED;
				Rvlog.logger.info("No licence from feature, set to {}", licenceFromfeature.getName());
			}
		}
		return licenceFromfeature;
	}

	/**
	 * Extract and check Features from License
	 * 
	 * @param lic
	 */
	public static void checkCustomFeaturesOLD(License lic) {

		int idx = 0;
		String customFeature = null;
		
		if (lic == null)
			return;

		// Reads CustomFeature_1, CustomFeature_2 and so on until one is missing; only a value
		// equal to PLATINE_DETECTION's name enables anything. Without license text customFeature
		// stays null, so the loop runs once and ends.
		do {
			idx += 1;
			
			//Check old feature way settings
			if (lic.getLicenseText() != null) {
				customFeature = lic.getLicenseText().getCustomSignedFeature("CustomFeature_" + idx);
				if (customFeature != null) {
					if (customFeature.equals(Feature.PLATINE_DETECTION.getName()))
					{
						Feature.PLATINE_DETECTION.setAllowedExt(true);
						Rvlog.logger.info("Licence - Fonctionalit\u00e9 sp\u00e9ciale activ\u00e9e : {}", Feature.PLATINE_DETECTION);
					}
				}
			}

		}
		while (customFeature != null);

	}

	/**
	 * Extract and check Features from License
	 * 
	 * @param lic
	 * @param listEnabledFeature
	 */
	public static void checkCustomFeatures(License lic, boolean listEnabledFeature) {
		if (lic == null)
			return;
		
		// Numbered legacy features are applied first, then each Feature is checked by its own
		// name. A named feature set to false can therefore turn off PLATINE_DETECTION after the
		// legacy loop enabled it.
		checkCustomFeaturesOLD(lic);
		for (Feature feature: Feature.values()) {
			checkCustomFeature(lic, feature, listEnabledFeature);
			// When listing is requested, logs each Feature whose isAvailable is true after its
			// check.
			if(listEnabledFeature && feature.isAvailable())
				Rvlog.logger.debug("enabled feature: {}", feature.getName());
		}
	}//checkCustomFeatures

	/**
	 * Extract and check a single Feature from License
	 * 
	 * @param lic
	 * @param feature
	 * @param listEnabledFeature
	 */
	public static void checkCustomFeature(License lic, Feature feature, boolean listEnabledFeature) {
		
		// lic must be non-null here; checkCustomFeatures guards against null, but direct callers
		// must do so themselves.
		if (lic.getLicenseText()==null)
				return;	
		// Spaces are removed to form the key, so a name "Abc Def" is looked up as "AbcDef". A
		// missing key returns early and leaves the feature's flag untouched.
		String featureName = feature.getName().replace(" ", "");
		String customFeature = lic.getLicenseText().getCustomSignedFeature(featureName);
		if (customFeature == null)
			return;
		//Check new feature way settings
		if (customFeature.equals("false")) {
			feature.setAllowedExt(false);
		}
		else {
			feature.setAllowedExt(true);
			if (listEnabledFeature)
				Rvlog.logger.info("checking licence feature: {} activated.", feature.getName());
			
			if(feature == Feature.TieToDomain ) {
				// For TieToDomain the feature value is the domain itself, stored lowercased, so
				// "Example.COM" becomes "example.com".
				RvFunctionManager.set_LicencedDomainName(customFeature.toLowerCase());
			}
		}
	}

	
	/**
	 * Looks up the space-stripped name among the signed features first, then among the unsigned
	 * ones. Returns null when there is no license text or neither set has the name. lic must not
	 * be null, since it is dereferenced directly.
	 */
	public static String getCustomFeatureString(final License lic, final String featureString) {

		//Check new feature way settings
		
		if (lic.getLicenseText()==null)
			return null;
		String featureName = featureString.replace(" ", "");
		String customFeature = lic.getLicenseText().getCustomSignedFeature(featureName);
		if (customFeature == null)
			customFeature = lic.getLicenseText().getCustomUnsignedFeature(featureName);
		Rvlog.logger.debug("checking feature: {}", featureString);
		if(customFeature != null)
			return customFeature;
		return null;
	}



	
} // class ProductLicense

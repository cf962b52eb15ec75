/*
 * Places a custom license field can be read from in IMySurveyLicense lookups.
 */
package license.format.cryptlex;

import license.format.IMySurveyLicense;

public enum MetadataOrigin implements IMySurveyLicense.IMetadataOrigin  {

    ACTIVATION,
    LICENSE,

    PRODUCT,
    USER;
}

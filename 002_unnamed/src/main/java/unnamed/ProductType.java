package unnamed;

public enum ProductType {
	MYSURVEYADMIN, MYSURVEYAPPLICATION, MYSURVEYPROJECT;
}

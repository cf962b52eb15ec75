/*
 * Sorts equipment tags into a fixed list of classification codes, and each constant holds a
 * readable description. find gathers a tag's compounds into a set. It then walks the constants in
 * the order they are declared and returns the first one whose name is among those compounds,
 * falling back to UNKNOWN. Because the walk follows declaration order, that order decides the
 * result when a tag carries more than one code. The nested enum keeps one description for each
 * section letter, kept apart from the per-code constants.
 */
package quantum;

import java.util.HashSet;
import java.util.Set;

import util.gen.RvUtil;

/**
 * A set of descriptions taken from the Standard Quantum classification list.
 */
public enum RvQuantumCategories {
	/**
	 * Each constant name is the exact token a tag compound must equal to match. Longer valve codes
	 * such as AMV and AWV sit among the two-letter codes and come before the first section
	 * heading, so find checks them before any section B code.
	 */
	AMV( "Annulus Master Valve" ),
	AWV( "Annulus Wing Valve" ),
	
    // Section B : 	Concrete work
	BA( "Earthworks" ),
	BB( "Special foundations" ),
	BC( "Structures sunk in concrete" ),
	BD( "Concrete structures" ),
	
    // Section C : 	Columns
	CA( "Plate and packed columns" ),
	/**
	 * CIV is placed by alphabetical name inside the section C block, not by meaning. Codes of
	 * three or more letters are scattered this way through later sections too, and that placement
	 * sets their place in find's scan.
	 */
	CIV( "Chemical Injection Valve" ),
	
    // Section D : 	Reaction and collecting vessels
	DA( "Pressure vessels, pressurised spheres, round bottom storage tanks, drain tanks" ),
	DB( "Agitated or packed process reactors" ),
	DC( "Tubular reactors" ),
	DD( "Reactors with lamps" ),
	DE( "Fixed strainers" ),
	DF( "Fixed bed dryers (excluding packages, see UA or UB)." ),
	DG( "Pig traps" ),
	DS( "Separators, scrubbers including internal or external equipment" ),
	
    // Section E : 	Heat exchangers - contact equipment
	EA( "Water cooling towers" ),
	EB( "Air coolers / Air condensers" ),
	EC( "Heat exchangers – evaporators - boilers – condensers - etc." ),
	
    // Section F : 	Furnaces, heaters, flues, burners, incinerators
	FA( "Furnaces, heaters" ),
	FB( "Burners, flare tips" ),
	FC( "Flues, chimneys" ),
	FD( "Incinerators" ),
	
	//Flow Transmitter
	FT( "Flow Transmitter" ),
	
	
    // Section G :  Pumps, ejectors
	GA( "Pumps" ),
	GB( "Injectors, ejectors" ),
	GC( "Special pumps (gas pumps, etc). See NOTE in § Y" ),
	
    // Section H : 	Boilers
	HA( "Boilers" ),
	HB( "Dryers, industrial ovens, excluding air dryers (see UB)" ),
	
    // Section I :	Processing equipment
	IA( "Agitators, mixers" ),
	IB( "Grinders, granulators, clod-breakers" ),
	IC( "Centrifuges, spin dryers" ),
	ID( "Clarifiers, flotation separators" ),
	IE( "Extruders" ),
	IF( "Filters, strainers, sieves" ),
	IG( "Cyclones, dust chambers, hydrocyclones Excluding mixing or stirring tanks (see DA or DB), fixed strainers (see DE) or strainers used as piping accessories (see LJ)." ),
	
    // Section J :	Packaging and handling equipment
	JA( "Product packaging and/or weighing equipment" ),
	JB( "Equipment for handling products in bulk or in packages" ),
	JC( "Bulk loading equipment" ),
	JD( "Fixed handling equipment for dismantling installations: fixed cranes, overhead gantries, monorails etc." ),
	JE( "Machine tools and workshop equipment" ),
	JF( "Fixed fire-fighting equipment: fire hydrants, sprinkler nozzles, hose reels, water screens, etc" ),
	JK( "Mobile fire-fighting equipment: extinguishers, etc." ),
	
    // Section K :	Compressors, fans, blowers
	KA( "Fans, blowers" ),
	KB( "Compressors, boosters, integral-engine compressors" ),
	
    // Section L : 	Piping accessories
	LA( "Tubes, connectors, flanges, threaded stems, seals" ),
	LB( "Valves, taps (excluding driven valves, see NB)" ),
	LC( "Safety valves" ),
	LD( "Subsea flow-lines (pipe-in-pipe, pipe, bundle, ...) / Service line" ),
	LE( "Bellow expansion joints, silencers, flex joints, shock absorbers" ),
	LF( "Drain cocks" ),
	LG( "Piping supports" ),
	LH( "Flame arrestors" ),
	LJ( "Other piping accessories" ),
	LK( "Subsea Running Tools" ),
	LL(	"Export pipes / pipelines" ),
	LM( "Subsea Christmas tree / Cap System." ),
	LN( "Subsea Work-Over Riser System." ),
	LO( "Subsea Well Equipment: Wellhead, Tubing Hanger, Lower Riser Package, etc." ),
	LP( "Riser tower system" ),
	LQ( "Flexible riser system" ),
	LR(	"Jumper" ),
	LS(	"ROV tools and test equipment" ),
	LT( "Connectors" ),
	LU( "Tees" ),
	LV( "Subsea spool piece" ),
	LW( "Pipeline and production flow-lines termination" ),
	LX( "Umbilicals (electric, hydraulic ...)" ),
	LY( "Umbilical termination and distribution" ),
	
	
    // Section M : 	Steelwork
	MA( "Onshore metal superstructures." ),
	MB( "Stairways, ladders, gratings, metal gangways, etc." ),
	MC( "Offshore metallic superstructures (fixed structures and anchorages)." ),
	/**
	 * The description holds an embedded newline, so anything showing it prints two lines. The
	 * wording after the break points to other codes but does not link to them in any way.
	 */
	MD( "Offshore superstructures (mobile structures & anchorages).\nExcluding covered metal structures of buildings (see SA or SB)." ),
	ME( "Subsea metallic structures / Subsea Manifold System" ),
	MF( "Bouyancy tanks" ),
	MG( "Taper joint" ),
	MH( "Foundation" ),
	MIV( "Methanol Injection Valve" ),
	MLV( "Manifold Line Valve" ),
	MPV( "Manifold Production Valve" ),
	
    // Section N : 	Instrumentation
	NA( "Sensors – meters." ),
	NB( "Driven valves." ),
	NC( "Analysers." ),
	ND( "Link equipment or accessories." ),
	NE( "Switchboard devices." ),
	NF( "Switchboards, control panels." ),
	NG( "Equipment for control room instrument banks." ),
	NH( "Controller computers, microprocessors." ),
	NJ( "Pollutant detectors: for gas, pollution, explosives, fire, etc." ),
	NK( "Subsea Control System / Control POD System" ),
	NL( "Subsea Intervention Control System" ),
	NM( "Subsea Work-over Control System" ),
	
    // Section O : 	Protection: paints and linings
	OA( "Paint." ),
	OB( "Heat insulation, cold insulation and accessories." ),
	OC( "Fireproofing" ),
	OD( "Heatproofing" ),
	OE( "Anti-corrosion linings" ),
	OF( "Cathodic protection" ),
	OG( "Ballast coatings (concrete)." ),
	OH( "Corrosion inhibitors" ),
	
    // Section P : 	Electrical equipment
	PA( "Electricity generators" ),
	PB( "Power transformers" ),
	PC( "Rectifiers, inverters" ),
	PCV( "Production Control Valve" ),
	PD( "Electrical distribution boards" ),
	PE( "Switchboards, Motor Control Boards" ),
	PF( "Electrical lines & cables" ),
	PG( "Auxiliary electrical equipment" ),
	PH( "Submerged power lines" ),
	PK( "Air conditioning, pressurisation of electrical cabins." ),
	PMV( "Production Master Valve" ),
	PT( "Pressure Transmitter" ),
	PWV( "Production Wing Valve" ),

    // Section Q : 	Telecommunications
	QA( "Telephones, intrinsically safe telephones, intercoms." ),
	QB( "Radio" ),
	QC( "Television." ),
	QD( "Telecommunication systems" ),
	
    // Section R : 	Site and marine works
	RA( "Earthworks." ),
	RB( "Fences = equipment and accessories." ),
	RD( "Roads, car parks." ),
	RE( "Tracks." ),
	RF( "Rail tracks = equipment and accessories." ),
	RG( "Planted areas, landscaping: supplies and accessories." ),
	RH( "Positioning and installation of offshore platforms" ),
	RJ( "Positioning and installation of offshore link systems (pipes, electrical systems, telecommunication systems, etc)." ),
	RK( "Barge berths" ),

    // Section S : 	Civil engineering work
	SA( "General purpose buildings." ),
	SB( "Dedicated industrial buildings forming part of basic installations. Including covered metal or concrete structures serving as buildings and all the equipment used in the construction of the buildings themselves." ),

	/**
	 * SCSSV and SLV come after the section S entries and before section T. Since they are matched
	 * as whole names, a compound "SCSSV" never matches a shorter code such as SA.
	 */
	SCSSV(  "Surface Controlled Subsurface Safety Valve" ),
	SLV(  "Service Line Valve" ),

    // Section T : 	Storage equipment
	TA( "Flat-bottomed storage tanks, gasometers (atmospheric pressure, box)." ),
	TB( "Silos." ),
	TC( "Sump caissons" ),
	TCTV("Tree Cap Valve"),
	TD(	"Offshore storage tankers" ),
	TE( "Reinforced concrete storage tanks and pits." ),
	TT( "Temperature Transmitter" ),

    // Section U : 	Compact units (packages)
	UA( "Large pre-assembled units, mounted on skids or metal frames such as: separatordryers/absorber units, sundry modules, etc." ),
	UB( "Small units of standard construction such as air and tank compressors, air dryers, cooling units, corrosion inhibitors, gas dryers, etc." ),
	UC( "Mooring buoys" ),
	UD( "Various assemblies" ),

    // Section V : 	Mooring and anchoring equipment
	VA( "Anchor, Anchor Piles or Suction Caisson" ),
	VC( "Chains" ),
	VF( "Fairleads" ),
	VH( "Winches" ),
	VR( "Wire or Synthetic Rope" ),
	VS( "Stopper / Bollard" ),

    // Section W : 	Transport equipment
	WA( "Road transport equipment." ),
	WB( "Mobile handling machines: mobile cranes, forklift trucks, spreader bars, slings, lifting straps loading booms, etc." ),
	WD( "Laboratory equipment." ),
	WE( "Furniture." ),
	WF( "Office equipment." ),
	WG( "Information processing equipment and supplies." ),
	WH( "Fixed or mobile safety equipment: life buoys, life boats, life jackets." ),
	WI( "Glassware and small laboratory equipment." ),
	WJ( "Maritime transport equipment: barges." ),
	WK( "Rail transport equipment." ),
	WL( "Locomotive machines." ),
	WM( "Tools." ),
	WN( "Miscellaneous transport equipment." ),
	WP( "Loading and stowage equipment on seagoing vessels." ),

    // Section X : 	Electric motors (driving machines)
	XA( "Asynchronous motors" ),
	XB( "Synchronous motors" ),
	XC( "Other motors" ),

    // Section Y : 	Internal combustion engines, turbines (driving machines)
	YA("Diesel engines"),
	YB("Petrol engines."),
	YC("Gas engines"),
	YD("Gas turbines"),
	YE("Process expansion turbines."),
	YF("Steam turbines."),
	/**
	 * The note describes combined codes such as GX or KY. No constant has those names, so a tag
	 * whose only code is a combined one resolves to UNKNOWN in find.
	 */
	YG("Hydraulic turbines.\nNOTE : The two letters indicating the class of the above driving machines must be used separately when the equipment is the subject of a separate order for driving machines i e.: XA, YD, etc.). Otherwise, the first letter of the code must be attached to the first letter of the driven machine code (i.e.: pump set: GX, gas turbine/compressor set: KY)."),

    // Section Z : 	Transmission units
	ZA( "Couplings" ),
	ZB( "Clutches." ),
	ZC( "Speed transformers and changers" ),

    // No classification found ...
	UNKNOWN("no category");

    /**
     * Holds one constant per section letter from B to Z. The letter matches the first letter of
     * the two-letter codes above, for example D for DA through DS. No constant exists for the
     * letter A, even though AMV and AWV start with it.
     */
    public static enum Parents
    {
    	B("FOUNDATIONS AND CONCRETE STRUCTURES"),
    	C("COLUMNS"),
    	D("PRESSURE VESSELS – REACTORS – SEPARATORS – SCRUBBERS"),
    	E("HEAT EXCHANGERS"),
    	F("FURNACES – HEATERS - FLUES – BURNERS"),
    	G("PUMPS – EJECTORS"),
    	H("BOILERS"),
    	I("PROCESSING EQUIPMENT (Mixing, separating, filtering)"),
    	J("PACKAGING EQUIPMENT - FIXED HANDLING EQUIPMENT - FIRE-FIGHTING EQUIPMENT"),
    	K("COMPRESSORS - FANS – BLOWERS"),
    	L("PIPES – PIPING – UMBILICALS - VALVES AND ACCESSORIES"),
    	M("METAL STRUCTURES"),
    	N("INSTRUMENTATION"),
    	O("PROTECTION - LININGS AND HEAT-RESISTANT PRODUCTS"),
    	P("ELECTRICITY"),
    	Q("TELECOMMUNICATIONS"),
    	R("SITE FACILITIES – ONSHORE/OFFSHORE"),
    	S("BUILDINGS OR INSTALLATIONS FOR GENERAL OR INDUSTRIAL USE"),
    	T("STORAGE EQUIPMENT"),
    	U("COMPACT UNITS (Packages)"),
    	V("MOORING AND ANCHORING"),
    	W("TRANSPORT EQUIPMENT - MOBILE HANDLING EQUIPMENT - LABORATORY AND OFFICE EQUIPMENT - FIXED OR MOBILE SAFETY EQUIPMENT"),
    	X("DRIVING MACHINES (Electric motors)"),
    	Y("DRIVING MACHINES (Internal combustion engines, turbines)"),
    	Z("TRANSMISSION UNITS")
    	;
    	
        /**
         * Set only by the constructor and private to this nested enum, so no outside code reads
         * it.
         */
        private String description;

        Parents(String desc) { this.description = desc; }

    }
    /**
     * Public and not final, so any code can reassign it. Each constant exists only once, so such a
     * change is seen through every reference to that constant.
     */
    public String description;

    /**
     * Enum constructors run once per constant while the class initializes, so every description is
     * fixed to the text given in the declaration unless the public field is later reassigned.
     */
    RvQuantumCategories( String desc ) { this.description = desc; }

    /**
     * Find the right category for this equipment
     * @param tag
     * @return the first category whose name is one of the tag's compounds, or UNKNOWN
     */
    public static RvQuantumCategories find( RvTagRecord tag )
    {
    	// A null tag throws NullPointerException here. Putting the compounds into a HashSet merges
    	// duplicates and makes each contains check constant-time, so the scan below costs one
    	// lookup per constant instead of a pass over the compound list each time.
    	Set<String> compounds = new HashSet<String>( RvUtil.listOf( tag.getTagCompounds() ) );
    	tag.getTagPath( );
    	
    	// values() returns the constants in declaration order, and the first match ends the loop,
    	// so where a compound sits in the tag has no effect. For example, compounds {"XX", "LB",
    	// "DA"} return DA, because DA is declared before LB, and XX is ignored because no constant
    	// has that name.
    	for ( RvQuantumCategories value: values() )
    	{
    		// name() gives the constant's exact declared identifier, and String equality in the
    		// set is case-sensitive. So a compound "lb" or " LB" with a space does not match LB.
    		if ( compounds.contains( value.name() ) )
    		{
    			return value;
    		}
    	}
		
		// Reached when no constant name is among the compounds, including when the tag has no
		// compounds at all. Callers therefore always get a non-null category and should test for
		// UNKNOWN rather than for null.
		return UNKNOWN;
	}
    

}

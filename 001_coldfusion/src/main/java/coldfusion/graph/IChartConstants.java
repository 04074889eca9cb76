/*
 * Holds the string keys and values used when building chart definitions: render formats, element
 * and attribute names, chart types, animation effects, stacking modes, marker styles, data-field
 * names and label-pattern tokens. As interface fields they are implicitly public static final, so
 * implementing classes can use them unqualified. Many keys are built as a prefix plus another
 * key's value, which ties groups of constants together. Several values are repeated under two
 * names.
 */
package coldfusion.graph;

/**
 * Definition of the different element and attribute names and values. 
 * 
 */
public interface IChartConstants {

	// type
	public String HTML = "html";
	/**
	 * HTML and the following values form one set of render formats, in which AUTO and the image
	 * formats JPG and PNG sit beside the markup formats.
	 */
	public String FLASH = "flash";
	public String CANVAS = "canvas";
	public String SVG = "svg";
	public String VML = "vml";
	public String AUTO = "auto";
	public String JPG = "jpg";
	public String PNG = "png";
	
	
	// elements
	public String GRAPHSET = "graphset";
	public String SERIES = "series";
	public String VALUES = "values";
	public String GOALS = "goals";
	public String TEXT = "text";
	public String TYPE = "type";
	public String TITLE = "title";
	public String SCALES = "scales";
	/**
	 * The scale keys are hyphenated and use a -2 suffix for the second X and Y scales. XAXIS
	 * through YAXIS2 further down are separate unhyphenated strings, so the two spellings must not
	 * be mixed.
	 */
	public String SCALE_X = "scale-x";
	public String SCALE_Y = "scale-y";

	public String SCALE_X_2 = "scale-x-2";
	public String SCALE_Y_2 = "scale-y-2";
	public String SCALE_K = "scale-k";
	public String SCALE_V = "scale-v";
	public String SCALE = "scale";
	public String SCALE_R = "scale-r";
	public String LABEL = "label";
	public String BACKGROUND_COLOR = "background-color";
	public String BACKGROUND = "background";
	public String CROSSHAIR = "crosshair";
	public String ARROWS = "arrows";
	public String OFFSET = "offset";
	public String GUIDE = "guide";
	public String LINE_WIDTH = "line-width";
	public String LINE_GAP_SIZE = "line-gap-size";
	public String MIN_VALUE = "min-value";
	public String MAX_VALUE = "max-value";
	public String ITEM = "item";
	public String FONT_FAMILY = "font-family";
	public String FONT_SIZE = "font-size";
	public String FONT_ANGLE = "font-angle";
	public String BOLD = "bold";
	public String ITALIC = "italic";
	public String UNDERLINE = "underline";
	public String MAX_LABELS = "max-labels";
	public String TOOLTIP_TEXT = "tooltip-text";
	public String GOAL = "goal";

	public String DEPTH = "depth";
	public String LAYOUT = "layout";
	public String VALUE_BOX = "value-box";
	public String VISIBLE = "visible";
	public String BAR_WIDTH = "bar-width";
	public String COLOR = "color";

	/**
	 * Each key from COLOR1 to TRANSPARENT has a BACKGROUND_ counterpart whose value is
	 * "background-" plus this value, e.g. FIT is "fit" and BACKGROUND_FIT is "background-fit".
	 * Editing one without the other breaks that pairing.
	 */
	public String COLOR1 = "color-1";
	public String COLOR2 = "color-2";
	public String FIT = "fit";
	public String IMAGE = "image";
	public String POSITION = "position";
	public String REPEAT = "repeat";
	public String TRANSPARENT = "transparent";
	public String BACKGROUND_COLOR1 = "background-color-1";
	public String BACKGROUND_COLOR2 = "background-color-2";
	public String BACKGROUND_FIT = "background-fit";
	public String BACKGROUND_IMAGE = "background-image";
	public String BACKGROUND_POSITION = "background-position";
	public String BACKGROUND_REPEAT = "background-repeat";
	public String BACKGROUND_TRANSPARENT = "background-transparent";

	/**
	 * BORDER_COLOR, BORDER_RADIUS and BORDER_WIDTH are "border-" plus the values of COLOR, RADIUS
	 * and WIDTH.
	 */
	public String BORDER = "border";
	public String RADIUS = "radius";
	public String WIDTH = "width";
	public String BORDER_COLOR = "border-color";
	public String BORDER_RADIUS = "border-radius";
	public String BORDER_WIDTH = "border-width";

	/**
	 * The BEVEL_ keys are "bevel-" plus the values of ANGLE, BLUR_X, BLUR_Y, COLOR and DISTANCE;
	 * ANGLE is declared a few lines below.
	 */
	public String BEVEL = "bevel";
	public String BLUR_X = "blur-x";
	public String BLUR_Y = "blur-y";
	public String DISTANCE = "distance";
	public String BEVEL_ANGLE = "bevel-angle";
	public String BEVEL_BLUR_X = "bevel-blur-x";
	public String BEVEL_BLUR_Y = "bevel-blur-y";
	public String BEVEL_COLOR = "bevel-color";
	public String BEVEL_DISTANCE = "bevel-distance";
	public String FILL = "fill";
	public String FILL_TYPE = "fill-type";
	public String ANGLE = "angle";
	public String OFFSET_X = "offset-x";
	public String OFFSET_Y = "offset-y";

	/**
	 * These are "fill-" plus the values of ANGLE, OFFSET_X and OFFSET_Y, following the same
	 * pairing as the background and bevel keys.
	 */
	public String FILL_ANGLE = "fill-angle";
	public String FILL_OFFSET_X = "fill-offset-x";
	public String FILL_OFFSET_Y = "fill-offset-y";
	public String LINE_COLOR = "line-color";

	public String MIXED = "mixed";


	public String LEGEND = "legend";
	public String SIZE = "size";
	public String JOIN = "join";
	public String JOINED = "joined";


	public String CHART = "chart";
	public String ALPHA = "alpha";
	public String PLOT = "plot";
	public String PLOTAREA = "plotarea";
	public String RULES = "rules";
	public String PREVIEW = "preview";
	public String ADJUST_LAYOUT = "adjust-layout";

	public String XAXIS = "xaxis";
	public String YAXIS = "yaxis";
	public String XAXIS2 = "xaxis2";
	public String YAXIS2 = "yaxis2";

	public String TOOLTIP = "tooltip";
	public String ZOOM = "zoom";
	public String REFRESH = "refresh";
	public String DATAURL = "dataurl";
	public String URL = "url";
	public String FULL = "full";
	public String LABELS = "labels";
	public String ASPECT = "aspect";
	public String SPLINE = "spline";
	public String STEPPED = "stepped";
	public String MARKER = "marker";
	public String ANIMATE = "animate";
	public String HOVERMARKER = "hovermarker";
	public String EFFECT = "effect";
	public String SPEED = "speed";

	/**
	 * The SHADOW_ keys are "shadow-" plus the values of ALPHA, COLOR and DISTANCE.
	 */
	public String SHADOW = "shadow";
	public String SHADOW_ALPHA = "shadow-alpha";
	public String SHADOW_COLOR = "shadow-color";
	public String SHADOW_DISTANCE = "shadow-distance";

	public String SLICE = "slice";
	public String REF_ANGLE = "ref-angle";
	public String APERTURE = "aperture";
	public String RING = "ring";
	public String CENTER = "center";
	public String TICK = "tick";

	/**
	 * Chart types.
	 */
	public String LINE = "line";
	/**
	 * Several chart types have more than one spelling: HBAR and HORIZONTALBAR, FUNNEL with HFUNNEL
	 * and VFUNNEL, and BULLET with HBULLET and VBULLET. Code that matches a type name must list
	 * each spelling it accepts.
	 */
	public String CURVE = "curve";
	public String STEP = "step";
	public String CONE = "cone";

	public String COLUMN = "column";
	public String CYLINDER = "cylinder";
	public String PYRAMID = "pyramid";
	public String SCATTER = "scatter";
	public String BUBBLE = "bubble";
	public String GAUGE = "gauge";
	public String VENN = "venn";
	public String HFUNNEL = "hfunnel";
	public String VFUNNEL = "vfunnel";
	public String FUNNEL = "funnel";
	public String PIANO = "piano";
	public String BAR = "bar";
	public String PIE = "pie";
	public String RADAR = "radar";
	public String AREA = "area";
	public String VBULLET = "vbullet";
	public String HBULLET = "hbullet";
	public String BULLET = "bullet";
	public String HBAR = "hbar";
	public String HORIZONTALBAR = "horizontalbar";
	public String NESTEDPIE = "nestedpie";
	public String BAR3D = "bar3d";
	public String PIE3D = "pie3d";
	public String STEP3D = "step3d";
	public String CURVE3D = "curve3d";
	public String LINE3D = "line3d";
   

	/**
	 * Animation effects.
	 */
	public String DEFAULT = "default";
	public String STRETCH_VERTICAL = "stretchvertical";
	public String STRETCH_HORIZONTAL = "stretchhorizontal";
	public String SLIDE_DOWN = "slidedown";
	public String SLIDE_UP = "slideup";
	public String SLIDE_RIGHT = "slideright";
	public String SLIDE_LEFT = "slideleft";
	
	public String NONE = "none";
	
	/**
	 * Default marker style.
	 */
	public String MARKER_DEFAULT = "circle";
	
	/**
	 * Pie and stack types.
	 */
	public String SLICED = "sliced";
	public String SOLID = "solid";
	public String CLUSTER = "clsuter";
	public String STACKED = "stacked";
	public String PERCENT = "percent";
	public String STACK_TYPE = "stack-type";

	/**
	 * Marker styles.
	 */
	public String SQUARE = "square";
	public String RECTANGLE = "rectangle";
	public String TRIANGLE = "triangle";
	public String DIAMOND = "diamond";
	/**
	 * Holds the same value as MARKER_DEFAULT, but the two are separate fields, so changing one
	 * leaves the other as is.
	 */
	public String CIRCLE = "circle";
	public String PLUS = "plus";
	public String CROSS = "cross";
	
	// get data
	public String VALUE = "value";
	public String ROWLABEL = "rowlabel";
	public String COLUMNLABEL = "columnlabel";
	public String PATTERN = "pattern";

	// others
	public String COMMA = ",";
	/**
	 * Appended to a flat type name, this forms the 3D names, e.g. BAR plus THREE_D gives BAR3D's
	 * "bar3d".
	 */
	public String THREE_D = "3d";
	
	
	/**
	 * These are tokens placed inside label text. COLUMN_TOTAL and COLUMN_PERCENT begin with
	 * ROW_INDEX's "%p", so a plain replace of "%p" done first would also split "%psum" and
	 * "%pper".
	 */
	public String VALUE_LABEL = "%v";
	public String COLUMN_LABEL = "%k";
	public String ROW_LABEL = "%t";
	public String COLUMN_INDEX = "%i";
	public String ROW_INDEX = "%p";
	public String COLUMN_TOTAL = "%psum";
	public String ROW_TOTAL  = "%total";
	public String COLUMN_PERCENT = "%pper";
	public String ROW_PERCENT = "%npv";
	/**
	 * ZC_PATTERN joins VALUE_LABEL and COLUMN_LABEL with " , "; ZC_PATTERN_PIE uses ROW_LABEL in
	 * place of COLUMN_LABEL.
	 */
	public String ZC_PATTERN = "%v , %k";
	public String ZC_PATTERN_PIE = "%v , %t";
}

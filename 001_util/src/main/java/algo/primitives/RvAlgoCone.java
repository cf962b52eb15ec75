package algo.primitives;

/**
 * Class containing  algorithm methods for <i>Cone</i> primitive</ br>
 */
public class RvAlgoCone  {

}

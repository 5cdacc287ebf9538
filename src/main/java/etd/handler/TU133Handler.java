package etd.handler;

/**
 * ТУ-133: the form is filled as ТУ-160 fills its own.
 */
public class TU133Handler extends TU160Handler {

}

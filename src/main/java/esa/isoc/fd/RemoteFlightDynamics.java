package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * This interface details the method you can call upon the javabridge.
 * <p>
 * When used <b>NOT</b> in a local context, be sure to clear all sets and lists before passing them to a method of this
 * interface. This is to avoid the serialization of a maybe very large amount of objects. When doing so, the concerning
 * objects might be null when the used implementation finally tries to access them.
 * </p>
 */
public interface RemoteFlightDynamics extends Remote
{

    /**
     * Retrieve a Ptolemy map for a given revolution.
     *
     * @param revno
     *            The revolution to get map for
     * @return A Map or null in case of conversion problems
     */
    public SkyMap getSkyMap( int revno ) throws RemoteException;

    /**
     * Retrieve a Ptolemy map based on the given map.
     *
     * @param map
     *            The map to start from
     * @return A Map
     */
    public SkyMap getSkyMap( SkyMap map ) throws RemoteException;

    /**
     * Get the roll angle for given ra/dec, position angle and time.
     *
     * @param ra
     *            right ascension in decimal degrees
     * @param dec
     *            declination in decimal degrees
     * @param posAngle
     *            target position angle in decimal degrees
     * @param refTime
     *            The reference time for the calculation
     * @return roll angle or -1 on error
     */
    public double calcRollAngle( double ra, double dec, double posAngle, Date refTime ) throws RemoteException;

    /**
     * Get the roll angle for given attitude
     *
     * @param att
     *            The attitude to infer angle from
     * @return roll angle or -1 on error
     */
    public double calcRollAngle( FDAttitude att ) throws RemoteException;

    /**
     * Get the position angle for given ra/dec, roll angle and time.
     *
     * @param ra
     *            right ascension in decimal degrees
     * @param dec
     *            declination in decimal degrees
     * @param rollAngle
     *            roll angle in decimal degrees
     * @param refTime
     *            The reference time for the calculation
     * @return position angle or -1 on error.
     * @see esa.isoc.fd.RemoteFlightDynamics#calcPosAngle( esa.isoc.fd.sky.FDAttitude )
     */
    public double calcPosAngle( double ra, double dec, double rollAngle, Date refTime ) throws RemoteException;

    /**
     * Get the position angle for a given attitude
     *
     * @param att
     *            The attitude to calculate angle of
     * @return position angle or -1 on error.
     */
    public double calcPosAngle( FDAttitude att ) throws RemoteException;

    /**
     * Transform a given attitude in orbital coordinates
     *
     * @param refTime
     *            The time contraints for this operation.
     * @param z
     *            The desired Z component the returned attitude should have.
     * @return An attitude with orbital attitude X/Y components set according to DRM and FGS absolute rotation angle.
     * @see #convert2XZPosition(FDAttitude)
     */
    public FDAttitude convert2Attitude( Date refTime, double[] z ) throws RemoteException;

    /**
     * Convert quaternion to attitude
     *
     * @param refTime
     *            The reference time of the attitude.
     * @param quaternion
     *            The quaternion to convert.
     * @return The attitude represented by the given quaternion.
     */
    public FDAttitude fromQuaternion( Date refTime, double[] quaternion ) throws RemoteException;

    /**
     * Convert attitude to quaternion
     *
     * @param attitude
     *            The attitude to represent in quaternion.
     * @return The quaternion representation of the given attitude.
     */
    public double[] toQuaternion( FDAttitude attitude ) throws RemoteException;

    /**
     * The orbit revolution number for a given time.
     *
     * @param aDate
     *            The time to determine revno for
     * @return The revolution number in the mission lifetime
     */
    public int getRevolutionNumber( Date aDate ) throws RemoteException;

    /**
     * The revolution interval for the given revolution number.
     *
     * @param rev
     *            The revolution to determine interval of
     * @return The interval describing the given revolution
     */
    public Interval getRevInterval( int rev ) throws RemoteException;

    /**
     * Return attitude seguing from start to target attitude
     *
     * @param start
     *            The starting position of the slew
     * @param target
     *            The ending position of the slew
     * @return A list of attitudes describing the slew from starting to target position.
     */
    public FlightDynamicsResult slewFrom( FDAttitude start, FDAttitude target ) throws RemoteException;

    /**
     * Generate a 'dog Leg' maneuver from the given start to the given target attitude
     *
     * @param start
     *            The start attitude
     * @param target
     *            The final attitude the satellite is supposed to be in
     * @return A list of attitudes describing the slew from starting to target position.
     */
    public FlightDynamicsResult dogLegSlew( FDAttitude start, FDAttitude target ) throws RemoteException;

    /**
     * Generate a raster dither pattern around the given center
     *
     * @param centerAtt
     *            The center of the dither pattern
     * @param orientation
     *            The orientation to center
     * @param startPoint
     *            The last dither point visited
     * @param nPoints
     *            The desired number of points
     * @param nlines
     *            The number of lines to generate
     * @param ncolumns
     *            The number of points per line
     * @param distance
     *            The angular amount (in decimal degrees) to jump from point to point
     * @param orientationType
     *            The type of orientation
     */
    public FDAttitude[] generateRasterDitherPattern( FDAttitude centerAtt, double orientation, int startPoint,
            int nPoints, int nlines, int ncolumns, double distance, int orientationType ) throws RemoteException;

    /**
     * Generate a raster dither pattern around the given center
     *
     * @param centerAtt
     *            The center of the dither pattern
     * @param orientation
     *            The orientation to center
     * @param startPoint
     *            The last dither point visited
     * @param nPoints
     *            The desired number of points
     * @param nlines
     *            The number of lines to generate
     * @param ncolumns
     *            The number of points per line
     * @param distance
     *            The angular amount (in decimal degrees) to jump from point to point
     * @param pole
     *            The pole position
     */
    public FDAttitude[] generateRasterDitherPattern( FDAttitude centerAtt, double orientation, int startPoint,
            int nPoints, int nlines, int ncolumns, double distance, Position pole ) throws RemoteException;

    /**
     * Generate a hexagonal dither pattern around the given center.
     * <p>
     * The pattern is always generated with the center position as the first point in it.
     * </p>
     *
     * @param centerAtt
     *            The center of the pattern
     * @param startPoint
     *            The last dither point visited
     * @param nPoints
     *            the number of desired points
     * @param distance
     *            The angular amount (in decimal degrees) point to move between points.
     * @return An attitude array that contains all dither points sorted like this: centerAtt, right, top right, top
     *         left, left, bottom left, bottom right, where 'right, top right, top left, left, bottom left and bottom
     *         right' are set at distance away from center attitude.
     * @see FDAttitude
     */
    public FDAttitude[] getHexDitherPattern( FDAttitude centerAtt, int startPoint, int nPoints, double distance )
            throws RemoteException;

    /**
     * Get a GPS dither pattern.
     *
     * @param patternNumber
     *            The number of legs in the pattern
     * @param rollAngle
     *            Roll angle the pattern should be initialized to
     * @param refTime
     *            The time to take into account when generating the points
     * @param startPoint
     *            The last dither point visited
     * @param nPoints
     *            The number of vertices + 1
     * @param phaseShift
     *            The phase shift (in degrees) to add to the standard [0..360] range
     * @param inclination
     *            The angle the dither line is rotated from the standard position.
     * @param distance
     *            The near/far distance
     * @param nLegpnts
     *            The number of points to generate on each dither leg
     * @return An attitude array representing the GPS dither pattern
     * @see #getHexDitherPattern( FDAttitude , int , int , double )
     */
    public FDAttitude[] getGPSDitherPattern( int patternNumber, double rollAngle, Date refTime, int startPoint,
            int nPoints, double phaseShift, double inclination, double distance, int nLegpnts ) throws RemoteException;

    /**
     * Determine the time visibility Intervals for a given target position in a given revolution.
     *
     * @param target
     *            The target position to determine visibility intervals of.
     * @param revno
     *            The revolution to frame the calculation
     * @return The array describing the visibility intervals within the revolution
     */
    public Interval[] calcVisibility( Position target, int revno ) throws RemoteException;

    /**
     * Determine the time visibility Intervals for a given target position in a given revolution.
     *
     * @param target
     *            The target position to determine visibility intervals of.
     * @param revno
     *            The revolution to frame the calculation
     * @param withEclipse
     *            means that eclipse intervals are exclude from the result
     * @return The array describing the visibility intervals within the revolution
     */
    public Interval[] calcVisibility( Position target, int revno, boolean withEclipse ) throws RemoteException;

    /**
     * Convert the given attitude and return it as a list of positions in the sky
     *
     * @param att
     *            The attitude to convert.
     * @return The positions representing the given attitude
     * @see #convert2Attitude(Date, double[])
     */
    public Position[] convert2XZPosition( FDAttitude att ) throws RemoteException;

    /**
     * @return true if the revolution is in the eclipse season
     * @see IFDSOC#isRevolutionInEclipseSeason(int)
     */
    public boolean isRevolutionInEclipseSeason( int rev ) throws RemoteException;


    /**
     * @param revno
     * @return true if ORBITA is enabled for a given revolution
     * @throws RemoteException
     * @see IFDSOC#isRevolutionInORBITA(int)
     */
    boolean isRevolutionInORBITA(int revno) throws RemoteException;


    /**
     * @param refTime
     * @return The orbital state at the given time
     * @throws RemoteException
     *
     * @see IFDSOC#getOrbitalState(Date)
     */
    public OrbitalState getOrbitalState( Date refTime ) throws RemoteException;
}

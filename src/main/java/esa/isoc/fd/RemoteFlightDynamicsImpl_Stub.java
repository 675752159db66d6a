/*
 * Client-side proxy that forwards each call on the flight-dynamics and service interfaces to a
 * remote server object over Java RMI. A static initializer resolves one reflective Method per
 * remote operation from the two interfaces. Each public method packs its arguments into an Object
 * array, boxing primitives, and passes them with that Method and a fixed 64-bit hash to the
 * RemoteRef supplied at construction. The reply is cast back to the declared return type, unboxing
 * primitives. Runtime and remote exceptions pass through unchanged; any other checked exception
 * from the call is wrapped in UnexpectedException, so callers only ever see RemoteException as a
 * checked failure.
 */
package esa.isoc.fd;

import esa.isoc.fd.sky.FDAttitude;
import esa.isoc.fd.sky.OrbitalState;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

public
final class RemoteFlightDynamicsImpl_Stub
extends RemoteStub
implements RemoteFlightDynamics, ServiceEntrance, Remote
{
    /**
     * Stub instances are serializable through RemoteStub so they can be handed to clients; if this
     * value differs between the writing and reading sides, deserializing a stored stub fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Reflective handles for every remote operation, filled once by the static initializer and
     * passed to RemoteRef.invoke to identify the target. The numeric suffix keeps overloads such
     * as the two calcPosAngle variants distinct.
     */
    private static java.lang.reflect.Method $method_calcPosAngle_0;
    private static java.lang.reflect.Method $method_calcPosAngle_1;
    private static java.lang.reflect.Method $method_calcRollAngle_2;
    private static java.lang.reflect.Method $method_calcRollAngle_3;
    private static java.lang.reflect.Method $method_calcVisibility_4;
    private static java.lang.reflect.Method $method_calcVisibility_5;
    private static java.lang.reflect.Method $method_clearCache_6;
    private static java.lang.reflect.Method $method_clearCache_7;
    private static java.lang.reflect.Method $method_closeSocketAppender_8;
    private static java.lang.reflect.Method $method_convert2Attitude_9;
    private static java.lang.reflect.Method $method_convert2XZPosition_10;
    private static java.lang.reflect.Method $method_createSocketAppender_11;
    private static java.lang.reflect.Method $method_dogLegSlew_12;
    private static java.lang.reflect.Method $method_fromQuaternion_13;
    private static java.lang.reflect.Method $method_generateRasterDitherPattern_14;
    private static java.lang.reflect.Method $method_generateRasterDitherPattern_15;
    private static java.lang.reflect.Method $method_getCacheNames_16;
    private static java.lang.reflect.Method $method_getGPSDitherPattern_17;
    private static java.lang.reflect.Method $method_getHexDitherPattern_18;
    private static java.lang.reflect.Method $method_getOrbitalState_19;
    private static java.lang.reflect.Method $method_getProperty_20;
    private static java.lang.reflect.Method $method_getRevInterval_21;
    private static java.lang.reflect.Method $method_getRevolutionNumber_22;
    private static java.lang.reflect.Method $method_getSkyMap_23;
    private static java.lang.reflect.Method $method_getSkyMap_24;
    private static java.lang.reflect.Method $method_getVersion_25;
    private static java.lang.reflect.Method $method_isRevolutionInEclipseSeason_26;
    private static java.lang.reflect.Method $method_isRevolutionInORBITA_27;
    private static java.lang.reflect.Method $method_killBinary_28;
    private static java.lang.reflect.Method $method_slewFrom_29;
    private static java.lang.reflect.Method $method_startCacher_30;
    private static java.lang.reflect.Method $method_stop_31;
    private static java.lang.reflect.Method $method_stopCacher_32;
    private static java.lang.reflect.Method $method_toQuaternion_33;
    
    static {
        // Every Method is looked up once when the class loads. A mismatch between this proxy and
        // the interfaces on the classpath therefore appears as an initialization error before any
        // instance exists, not on the first use of one method.
        try {
            // Classes are resolved by name through loadClass, which turns a missing interface into
            // NoClassDefFoundError instead of a checked exception the initializer could not throw.
            final Class remoteFlightDynamicsClass = loadClass("esa.isoc.fd.RemoteFlightDynamics");
            final Class serviceEntranceClass = loadClass("esa.isoc.fd.ServiceEntrance");
            final Class stringClass = loadClass("java.lang.String");
            final Class dateClass = loadClass("java.util.Date");
            final Class fdAttitudeClass = loadClass("esa.isoc.fd.sky.FDAttitude");
            final Class positionClass = loadClass("esa.isoc.util.sky.Position");
            // "[D" is the JVM binary name for double[], the parameter type of convert2Attitude and
            // fromQuaternion; Class.forName accepts array names in this form.
            final Class doubleArrayClass = loadClass("[D");
            final Class skyMapClass = loadClass("esa.isoc.fd.sky.SkyMap");
            final Class propertiesClass = loadClass("java.util.Properties");
            // Primitive parameters are matched with Double.TYPE, Integer.TYPE and Boolean.TYPE.
            // getMethod needs the exact parameter list, so changing a remote signature also means
            // changing its lookup here.
            $method_calcPosAngle_0 = remoteFlightDynamicsClass.getMethod("calcPosAngle", Double.TYPE, Double.TYPE, Double.TYPE, dateClass);
            $method_calcPosAngle_1 = remoteFlightDynamicsClass.getMethod("calcPosAngle", fdAttitudeClass);
            $method_calcRollAngle_2 = remoteFlightDynamicsClass.getMethod("calcRollAngle", Double.TYPE, Double.TYPE, Double.TYPE, dateClass);
            $method_calcRollAngle_3 = remoteFlightDynamicsClass.getMethod("calcRollAngle", fdAttitudeClass);
            $method_calcVisibility_4 = remoteFlightDynamicsClass.getMethod("calcVisibility", positionClass, Integer.TYPE);
            $method_calcVisibility_5 = remoteFlightDynamicsClass.getMethod("calcVisibility", positionClass, Integer.TYPE, Boolean.TYPE);
            // ServiceEntrance operations are looked up on that interface rather than on
            // RemoteFlightDynamics. An empty Class array selects the no-argument clearCache, which
            // is distinct from the String overload below.
            $method_clearCache_6 = serviceEntranceClass.getMethod("clearCache", new Class[0]);
            $method_clearCache_7 = serviceEntranceClass.getMethod("clearCache", stringClass);
            $method_closeSocketAppender_8 = serviceEntranceClass.getMethod("closeSocketAppender", stringClass, Integer.TYPE);
            $method_convert2Attitude_9 = remoteFlightDynamicsClass.getMethod("convert2Attitude", dateClass, doubleArrayClass);
            $method_convert2XZPosition_10 = remoteFlightDynamicsClass.getMethod("convert2XZPosition", fdAttitudeClass);
            $method_createSocketAppender_11 = serviceEntranceClass.getMethod("createSocketAppender", stringClass, Integer.TYPE);
            $method_dogLegSlew_12 = remoteFlightDynamicsClass.getMethod("dogLegSlew", fdAttitudeClass, fdAttitudeClass);
            $method_fromQuaternion_13 = remoteFlightDynamicsClass.getMethod("fromQuaternion", dateClass, doubleArrayClass);
            $method_generateRasterDitherPattern_14 = remoteFlightDynamicsClass.getMethod("generateRasterDitherPattern", fdAttitudeClass, Double.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, Integer.TYPE);
            $method_generateRasterDitherPattern_15 = remoteFlightDynamicsClass.getMethod("generateRasterDitherPattern", fdAttitudeClass, Double.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, positionClass);
            $method_getCacheNames_16 = serviceEntranceClass.getMethod("getCacheNames", new Class[0]);
            // getGPSDitherPattern takes nine parameters. Their order here must match both the
            // interface declaration and the Object array built in the method body.
            $method_getGPSDitherPattern_17 = remoteFlightDynamicsClass.getMethod("getGPSDitherPattern", Integer.TYPE, Double.TYPE, dateClass, Integer.TYPE, Integer.TYPE, Double.TYPE, Double.TYPE, Double.TYPE,Integer.TYPE);
            $method_getHexDitherPattern_18 = remoteFlightDynamicsClass.getMethod("getHexDitherPattern", fdAttitudeClass, Integer.TYPE, Integer.TYPE, Double.TYPE);
            $method_getOrbitalState_19 = remoteFlightDynamicsClass.getMethod("getOrbitalState", dateClass);
            $method_getProperty_20 = serviceEntranceClass.getMethod("getProperty", stringClass);
            $method_getRevInterval_21 = remoteFlightDynamicsClass.getMethod("getRevInterval", Integer.TYPE);
            $method_getRevolutionNumber_22 = remoteFlightDynamicsClass.getMethod("getRevolutionNumber", dateClass);
            $method_getSkyMap_23 = remoteFlightDynamicsClass.getMethod("getSkyMap", Integer.TYPE);
            $method_getSkyMap_24 = remoteFlightDynamicsClass.getMethod("getSkyMap", skyMapClass);
            $method_getVersion_25 = serviceEntranceClass.getMethod("getVersion", new Class[0]);
            $method_isRevolutionInEclipseSeason_26 = remoteFlightDynamicsClass.getMethod("isRevolutionInEclipseSeason", Integer.TYPE);
            // isRevolutionInORBITA is taken from ServiceEntrance, unlike its neighbour
            // isRevolutionInEclipseSeason, so moving it between interfaces requires updating this
            // lookup.
            $method_isRevolutionInORBITA_27 = serviceEntranceClass.getMethod("isRevolutionInORBITA", Integer.TYPE);
            $method_killBinary_28 = serviceEntranceClass.getMethod("killBinary", new Class[0]);
            $method_slewFrom_29 = remoteFlightDynamicsClass.getMethod("slewFrom", fdAttitudeClass, fdAttitudeClass);
            $method_startCacher_30 = serviceEntranceClass.getMethod("startCacher", propertiesClass);
            $method_stop_31 = serviceEntranceClass.getMethod("stop", new Class[0]);
            $method_stopCacher_32 = serviceEntranceClass.getMethod("stopCacher", new Class[0]);
            $method_toQuaternion_33 = remoteFlightDynamicsClass.getMethod("toQuaternion", fdAttitudeClass);
        }
        catch (NoSuchMethodException nomethoderror) {
            // Any missing method becomes an Error. Thrown from a static initializer, it leaves the
            // class unusable, and every later attempt to use the class fails with
            // NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * The RemoteRef identifies the exported server object and carries out every invocation.
     * RemoteStub keeps it in the protected ref field, which each method below uses.
     */
    public
    RemoteFlightDynamicsImpl_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    public
    double calcPosAngle(final double ra, final double dec, final double rollAngle, final Date refTime) throws RemoteException {
        // Every remote method below follows the same pattern: build the argument array, invoke
        // through ref, cast the reply, then sort the exceptions.
        try {
            // The three doubles are boxed as Double because invoke takes Objects, and refTime is
            // sent as is. The Object reply is cast to double, which unboxes it, so a null or
            // non-Double reply throws a runtime exception here. The final long is the method hash
            // the server side uses to select the operation.
            return (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcPosAngle_0, new Object[] { new Double(ra), new Double(dec), new Double(rollAngle), refTime }, 323214944130568845L);
        }
        catch (RuntimeException ex) {
            // Unchecked failures, including a failed cast of the reply, propagate unchanged.
            throw ex;
        }
        catch (RemoteException ex) {
            // RemoteException is checked but declared by this method, so it is rethrown as is.
            // Java requires this clause to come before the catch of Exception.
            throw ex;
        }
        catch (Exception ex) {
            // invoke declares throws Exception, so any remaining checked exception, one this
            // method does not declare, is wrapped in UnexpectedException, a RemoteException
            // subclass, keeping the throws clause valid.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    double calcPosAngle(final FDAttitude att) throws RemoteException {
        try {
            // This overload takes a whole attitude and has its own Method and hash. RMI requires
            // att to be serializable (or remote) for the call to marshal.
            return (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcPosAngle_1, new Object[] { att }, 3857078439092392529L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public
    double calcRollAngle(final double ra, final double dec, final double posAngle, final Date refTime) throws RemoteException {
        try {
            // Same argument layout as the four-argument calcPosAngle, with posAngle in the third
            // slot; the double reply is unboxed the same way.
            return (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcRollAngle_2, new Object[] { new Double(ra), new Double(dec), new Double(posAngle), refTime }, 5454862176239944305L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    double calcRollAngle(final FDAttitude att) throws RemoteException {
        try {
            // The attitude is serialized to the server, so changes the server makes to its copy
            // never reach the caller's object; only the returned double comes back.
            return (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcRollAngle_3, new Object[] { att }, -6990722854392197475L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    Interval[] calcVisibility(final Position target, final int revno) throws RemoteException {
        try {
            // revno is boxed as Integer. The reply is cast to Interval[], and unlike the primitive
            // returns above, a null reply passes the cast unchanged.
            return (Interval[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcVisibility_4, new Object[] { target, new Integer(revno) }, 6536581794278189485L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    Interval[] calcVisibility(final Position target, final int revno, final boolean withEclipse) throws RemoteException {
        try {
            // The boolean is boxed through the shared Boolean.TRUE and Boolean.FALSE constants.
            // The extra argument gives this overload its own Method and hash, so the server can
            // tell it apart from the two-argument form.
            return (Interval[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcVisibility_5, new Object[] { target, new Integer(revno), withEclipse ? Boolean.TRUE : Boolean.FALSE }, -4177555904279265240L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    /**
     * Helper for the static initializer that converts the checked ClassNotFoundException into
     * NoClassDefFoundError, keeping the original message.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    @Override
	public
    void clearCache() throws RemoteException {
        try {
            // A null argument array is passed for operations without arguments, so only the method
            // identity is sent. The method returns void, so the result of invoke is discarded.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_clearCache_6, null, 8178369660667551995L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void clearCache(final String name) throws RemoteException {
        try {
            // This overload takes a cache name and has its own Method and hash, so the server does
            // not confuse it with the parameterless clearCache.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_clearCache_7, new Object[] { name }, 4460827170193354453L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void closeSocketAppender(final String host, final int port) throws RemoteException {
        try {
            // host and the boxed port are sent in that order, which must match the parameter list
            // resolved in the static initializer.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_closeSocketAppender_8, new Object[] { host, new Integer(port) }, 7401312243767131020L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FDAttitude convert2Attitude(final Date refTime, final double[] z) throws RemoteException {
        try {
            // The double array travels by value: the server receives a copy, and edits made there
            // do not reach the caller's array. The reply is cast to FDAttitude.
            return (FDAttitude)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_convert2Attitude_9, new Object[] { refTime, z }, -3260437959346907945L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    Position[] convert2XZPosition(final FDAttitude att) throws RemoteException {
        try {
            // The cast to Position[] checks only the array type. A reply of any other type fails
            // with ClassCastException, which the first catch rethrows unchanged.
            return (Position[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_convert2XZPosition_10, new Object[] { att }, 4857835373063005571L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void createSocketAppender(final String host, final int port) throws RemoteException {
        try {
            // Counterpart of closeSocketAppender, with the same host-then-port argument layout but
            // its own Method and hash.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_createSocketAppender_11, new Object[] { host, new Integer(port) }, -1871444271400387135L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FlightDynamicsResult dogLegSlew(final FDAttitude start, final FDAttitude target) throws RemoteException {
        try {
            // Both attitudes go in one argument array, start first. Both share a type, so swapping
            // them here would still marshal without error but send the wrong order.
            return (FlightDynamicsResult)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_dogLegSlew_12, new Object[] { start, target }, 9069441262029297496L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FDAttitude fromQuaternion(final Date refTime, final double[] quaternion) throws RemoteException {
        try {
            // Same layout as convert2Attitude: the date, then the array sent by value, with the
            // reply cast to FDAttitude.
            return (FDAttitude)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_fromQuaternion_13, new Object[] { refTime, quaternion }, 943429875735129634L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FDAttitude[] generateRasterDitherPattern(final FDAttitude centerAtt, final double orientation, final int startPoint, final int nPoints, final int nlines, final int ncolumns, final double distance, final int orientationType) throws RemoteException {
        try {
            // Eight arguments are boxed in declaration order. The final int slot selects this
            // overload, while the next overload takes a Position in that slot; each has its own
            // Method and hash.
            return (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_generateRasterDitherPattern_14, new Object[] { centerAtt, new Double(orientation), new Integer(startPoint), new Integer(nPoints), new Integer(nlines), new Integer(ncolumns), new Double(distance), new Integer(orientationType) }, -8123043417128483836L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FDAttitude[] generateRasterDitherPattern(final FDAttitude centerAtt, final double orientation, final int startPoint, final int nPoints, final int nlines, final int ncolumns, final double distance, final Position pole) throws RemoteException {
        try {
            // Identical to the preceding overload except that pole, a Position, is marshalled in
            // the last slot instead of a boxed int.
            return (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_generateRasterDitherPattern_15, new Object[] { centerAtt, new Double(orientation), new Integer(startPoint), new Integer(nPoints), new Integer(nlines), new Integer(ncolumns), new Double(distance), pole }, -5615572895400663993L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    Collection getCacheNames() throws RemoteException {
        try {
            // The raw Collection reply is cast without any check on its elements, so element types
            // are only tested when the caller reads them.
            return (Collection)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getCacheNames_16, null, 3275088934882847674L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FDAttitude[] getGPSDitherPattern(final int patternNumber, final double rollAngle, final Date refTime, final int startPoint, final int nPoints, final double phaseShift, final double inclination, final double distance, final int nLegpnts) throws RemoteException {
        try {
            // Nine values are boxed in the order of the lookup in the static initializer. Several
            // share a type, so a misordered array would marshal without error yet send wrong
            // values.
            return (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getGPSDitherPattern_17, new Object[] { new Integer(patternNumber), new Double(rollAngle), refTime, new Integer(startPoint), new Integer(nPoints), new Double(phaseShift), new Double(inclination), new Double(distance),new Integer(nLegpnts) }, -7198216331474508400L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FDAttitude[] getHexDitherPattern(final FDAttitude centerAtt, final int startPoint, final int nPoints, final double distance) throws RemoteException {
        try {
            // Arguments are sent as the attitude, two boxed ints and a boxed double, matching the
            // lookup order.
            return (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getHexDitherPattern_18, new Object[] { centerAtt, new Integer(startPoint), new Integer(nPoints), new Double(distance) }, 425902140055008620L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    OrbitalState getOrbitalState(final Date refTime) throws RemoteException {
        try {
            // A single Date is sent, and the OrbitalState reply is cast; a null reply passes
            // through.
            return (OrbitalState)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getOrbitalState_19, new Object[] { refTime }, 69524591697201355L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    String getProperty(final String key) throws RemoteException {
        try {
            // key is sent as a String, and the String reply is returned as is, including null.
            return (String)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getProperty_20, new Object[] { key }, 77249282285080913L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    Interval getRevInterval(final int rev) throws RemoteException {
        try {
            // rev is boxed as Integer, and the reply is cast to a single Interval rather than an
            // array.
            return (Interval)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getRevInterval_21, new Object[] { new Integer(rev) }, -6512119011987348864L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    int getRevolutionNumber(final Date aDate) throws RemoteException {
        try {
            // The reply is unboxed to int, so a null or non-Integer reply raises a runtime
            // exception that the first catch rethrows.
            return (int)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getRevolutionNumber_22, new Object[] { aDate }, -2027748832593746032L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    SkyMap getSkyMap(final int revno) throws RemoteException {
        try {
            // Overload keyed by revolution number; the boxed int gives it a different Method and
            // hash from the SkyMap overload below.
            return (SkyMap)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getSkyMap_23, new Object[] { new Integer(revno) }, -3990550024259851706L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    SkyMap getSkyMap(final SkyMap map) throws RemoteException {
        try {
            // Overload that takes a SkyMap instead of a number; its own Method and hash keep the
            // two apart on the server.
            return (SkyMap)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getSkyMap_24, new Object[] { map }, 2172128479324783459L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    String getVersion() throws RemoteException {
        try {
            return (String)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getVersion_25, null, -8081107751519807347L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    boolean isRevolutionInEclipseSeason(final int rev) throws RemoteException {
        try {
            // The reply is unboxed to boolean, so a null reply fails here with a runtime exception
            // rather than being read as false.
            return (boolean)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_isRevolutionInEclipseSeason_26, new Object[] { new Integer(rev) }, 8635899144269682110L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    boolean isRevolutionInORBITA(final int revno) throws RemoteException {
        try {
            // Same boolean unboxing as isRevolutionInEclipseSeason, but the Method comes from
            // ServiceEntrance.
            return (boolean)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_isRevolutionInORBITA_27, new Object[] { new Integer(revno) }, -194562420685200108L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void killBinary() throws RemoteException {
        try {
            // No arguments and no reply. A failure during transport still surfaces as
            // RemoteException.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_killBinary_28, null, 8505948322735024465L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    FlightDynamicsResult slewFrom(final FDAttitude start, final FDAttitude target) throws RemoteException {
        try {
            // Same argument layout as dogLegSlew, start before target, with a separate Method and
            // hash.
            return (FlightDynamicsResult)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_slewFrom_29, new Object[] { start, target }, 2258264373909386159L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void startCacher(final Properties conf) throws RemoteException {
        try {
            // conf is a Properties table sent by value, so later changes to it on the caller's
            // side do not reach the server.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_startCacher_30, new Object[] { conf }, -118417204483553105L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void stop() throws RemoteException {
        try {
            // No arguments are sent and any reply is discarded, like the other void operations.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_stop_31, null, -2856118408655404442L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    void stopCacher() throws RemoteException {
        try {
            // Parameterless counterpart of startCacher, sent with a null argument array.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_stopCacher_32, null, 5162974261993342295L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    @Override
	public
    double[] toQuaternion(final FDAttitude attitude) throws RemoteException {
        try {
            // The reply is cast to double[]; as with the other array returns, a null reply passes
            // the cast.
            return (double[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_toQuaternion_33, new Object[] { attitude }, -8603982718637299591L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
}

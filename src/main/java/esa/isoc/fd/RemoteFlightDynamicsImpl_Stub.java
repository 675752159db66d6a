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
     * This stub is serialized and sent to clients, so both sides must hold the same value for it
     * to deserialize. Change it only together with every deployed copy.
     */
    private static final long serialVersionUID = 2;
    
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
        try {
            final Class remoteFlightDynamicsClass = loadClass("esa.isoc.fd.RemoteFlightDynamics");
            final Class serviceEntranceClass = loadClass("esa.isoc.fd.ServiceEntrance");
            final Class stringClass = loadClass("java.lang.String");
            final Class dateClass = loadClass("java.util.Date");
            final Class fdAttitudeClass = loadClass("esa.isoc.fd.sky.FDAttitude");
            final Class positionClass = loadClass("esa.isoc.util.sky.Position");
            // "[D" is the JVM binary name for double[], the array type taken by convert2Attitude
            // and fromQuaternion.
            final Class doubleArrayClass = loadClass("[D");
            final Class skyMapClass = loadClass("esa.isoc.fd.sky.SkyMap");
            final Class propertiesClass = loadClass("java.util.Properties");
            // Each Method object is looked up once on the declaring interface, not on this class.
            // The parameter types must match the interface signature exactly, with primitives
            // written as Double.TYPE, Integer.TYPE and Boolean.TYPE rather than the wrapper
            // classes. Otherwise getMethod throws NoSuchMethodException.
            $method_calcPosAngle_0 = remoteFlightDynamicsClass.getMethod("calcPosAngle", Double.TYPE, Double.TYPE, Double.TYPE, dateClass);
            $method_calcPosAngle_1 = remoteFlightDynamicsClass.getMethod("calcPosAngle", fdAttitudeClass);
            $method_calcRollAngle_2 = remoteFlightDynamicsClass.getMethod("calcRollAngle", Double.TYPE, Double.TYPE, Double.TYPE, dateClass);
            $method_calcRollAngle_3 = remoteFlightDynamicsClass.getMethod("calcRollAngle", fdAttitudeClass);
            $method_calcVisibility_4 = remoteFlightDynamicsClass.getMethod("calcVisibility", positionClass, Integer.TYPE);
            $method_calcVisibility_5 = remoteFlightDynamicsClass.getMethod("calcVisibility", positionClass, Integer.TYPE, Boolean.TYPE);
            // Methods declared on ServiceEntrance are looked up on that interface, and methods
            // from RemoteFlightDynamics on the other one. Moving a method between the two
            // interfaces needs a matching change here.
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
            $method_isRevolutionInORBITA_27 = serviceEntranceClass.getMethod("isRevolutionInORBITA", Integer.TYPE);
            $method_killBinary_28 = serviceEntranceClass.getMethod("killBinary", new Class[0]);
            $method_slewFrom_29 = remoteFlightDynamicsClass.getMethod("slewFrom", fdAttitudeClass, fdAttitudeClass);
            $method_startCacher_30 = serviceEntranceClass.getMethod("startCacher", propertiesClass);
            $method_stop_31 = serviceEntranceClass.getMethod("stop", new Class[0]);
            $method_stopCacher_32 = serviceEntranceClass.getMethod("stopCacher", new Class[0]);
            $method_toQuaternion_33 = remoteFlightDynamicsClass.getMethod("toQuaternion", fdAttitudeClass);
        }
        catch (NoSuchMethodException nomethoderror) {
            // If any getMethod lookup above finds no method with that name and parameter list,
            // class initialization fails here. The stub then cannot be loaded at all, instead of
            // failing later on a single call. The message does not say which method was missing,
            // so after an interface change compare every lookup below with RemoteFlightDynamics
            // and ServiceEntrance.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * Every call goes through this reference to the remote object. The stub holds no other state,
     * so all behaviour comes from the server.
     */
    public
    RemoteFlightDynamicsImpl_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    public
    double calcPosAngle(final double n, final double n2, final double n3, final Date date) throws RemoteException {
        try {
            // RemoteRef.invoke returns an Object, and this cast unboxes it through Double. A null
            // reply would throw NullPointerException here rather than return a value. The three
            // doubles are boxed into the argument array in declaration order, and the server
            // unmarshals them by position, so that order must match the interface method.
            final double doubleValue = (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcPosAngle_0, new Object[] { new Double(n), new Double(n2), new Double(n3), date }, 323214944130568845L);
            return doubleValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    double calcPosAngle(final FDAttitude fdAttitude) throws RemoteException {
        try {
            // The long is the operation hash RemoteRef.invoke uses to select the method on the
            // server. It must correspond to this exact method signature, or the server will not
            // find the method.
            final double doubleValue = (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcPosAngle_1, new Object[] { fdAttitude }, 3857078439092392529L);
            return doubleValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    public
    double calcRollAngle(final double n, final double n2, final double n3, final Date date) throws RemoteException {
        try {
            final double doubleValue = (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcRollAngle_2, new Object[] { new Double(n), new Double(n2), new Double(n3), date }, 5454862176239944305L);
            return doubleValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    double calcRollAngle(final FDAttitude fdAttitude) throws RemoteException {
        try {
            // This overload has its own hash, separate from the four-argument calcRollAngle.
            // Overloads are told apart on the server by hash, not by name.
            final double doubleValue = (double)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcRollAngle_3, new Object[] { fdAttitude }, -6990722854392197475L);
            return doubleValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    Interval[] calcVisibility(final Position position, final int n) throws RemoteException {
        try {
            // The reply is cast to Interval[]. If the server returns another type, a
            // ClassCastException is rethrown unchanged by the first catch clause.
            final Interval[] array = (Interval[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcVisibility_4, new Object[] { position, new Integer(n) }, 6536581794278189485L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    Interval[] calcVisibility(final Position position, final int n, final boolean b) throws RemoteException {
        try {
            // The boolean is boxed to the shared Boolean constants, and the server receives it as
            // the third argument.
            final Interval[] array = (Interval[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_calcVisibility_5, new Object[] { position, new Integer(n), b ? Boolean.TRUE : Boolean.FALSE }, -4177555904279265240L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Static initializers cannot throw checked exceptions, so ClassNotFoundException is turned
     * into an Error. A missing class then fails stub loading in the same way a missing method
     * does.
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
            // A method with no parameters passes null instead of an empty array.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_clearCache_6, null, 8178369660667551995L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void clearCache(final String s) throws RemoteException {
        try {
            // The name is sent as it stands, and a null String is marshalled as null.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_clearCache_7, new Object[] { s }, 4460827170193354453L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void closeSocketAppender(final String s, final int n) throws RemoteException {
        try {
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_closeSocketAppender_8, new Object[] { s, new Integer(n) }, 7401312243767131020L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FDAttitude convert2Attitude(final Date date, final double[] array) throws RemoteException {
        try {
            // The date and the double array are marshalled in this order. The array is serialized,
            // so changes the server makes to it are not seen by the caller.
            final FDAttitude fdAttitude = (FDAttitude)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_convert2Attitude_9, new Object[] { date, array }, -3260437959346907945L);
            return fdAttitude;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    Position[] convert2XZPosition(final FDAttitude fdAttitude) throws RemoteException {
        try {
            final Position[] array = (Position[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_convert2XZPosition_10, new Object[] { fdAttitude }, 4857835373063005571L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void createSocketAppender(final String s, final int n) throws RemoteException {
        try {
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_createSocketAppender_11, new Object[] { s, new Integer(n) }, -1871444271400387135L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FlightDynamicsResult dogLegSlew(final FDAttitude fdAttitude, final FDAttitude fdAttitude2) throws RemoteException {
        try {
            final FlightDynamicsResult flightDynamicsResult = (FlightDynamicsResult)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_dogLegSlew_12, new Object[] { fdAttitude, fdAttitude2 }, 9069441262029297496L);
            return flightDynamicsResult;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FDAttitude fromQuaternion(final Date date, final double[] array) throws RemoteException {
        try {
            final FDAttitude fdAttitude = (FDAttitude)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_fromQuaternion_13, new Object[] { date, array }, 943429875735129634L);
            return fdAttitude;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FDAttitude[] generateRasterDitherPattern(final FDAttitude fdAttitude, final double n, final int n2, final int n3, final int n4, final int n5, final double n6, final int n7) throws RemoteException {
        try {
            // The eight arguments are boxed in declaration order. This overload ends with an int,
            // and the next one ends with a Position. The two differ only in that last parameter
            // and in their hashes.
            final FDAttitude[] array = (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_generateRasterDitherPattern_14, new Object[] { fdAttitude, new Double(n), new Integer(n2), new Integer(n3), new Integer(n4), new Integer(n5), new Double(n6), new Integer(n7) }, -8123043417128483836L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FDAttitude[] generateRasterDitherPattern(final FDAttitude fdAttitude, final double n, final int n2, final int n3, final int n4, final int n5, final double n6, final Position position) throws RemoteException {
        try {
            // This is the same argument layout as the overload above, except that the last element
            // is the Position object instead of a boxed Integer.
            final FDAttitude[] array = (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_generateRasterDitherPattern_15, new Object[] { fdAttitude, new Double(n), new Integer(n2), new Integer(n3), new Integer(n4), new Integer(n5), new Double(n6), position }, -5615572895400663993L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    Collection getCacheNames() throws RemoteException {
        try {
            // Collection is the raw type declared on ServiceEntrance. Its element type is not
            // checked here.
            final Collection collection = (Collection)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getCacheNames_16, null, 3275088934882847674L);
            return collection;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FDAttitude[] getGPSDitherPattern(final int n, final double n2, final Date date, final int n3, final int n4, final double n5, final double n6, final double n7,final int direction) throws RemoteException {
        try {
            // All nine arguments are boxed in declaration order, and direction is last. Adding a
            // parameter means changing the getMethod lookup, this array and the hash together.
            final FDAttitude[] array = (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getGPSDitherPattern_17, new Object[] { new Integer(n), new Double(n2), date, new Integer(n3), new Integer(n4), new Double(n5), new Double(n6), new Double(n7),new Integer(direction) }, -7198216331474508400L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FDAttitude[] getHexDitherPattern(final FDAttitude fdAttitude, final int n, final int n2, final double n3) throws RemoteException {
        try {
            final FDAttitude[] array = (FDAttitude[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getHexDitherPattern_18, new Object[] { fdAttitude, new Integer(n), new Integer(n2), new Double(n3) }, 425902140055008620L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    OrbitalState getOrbitalState(final Date date) throws RemoteException {
        try {
            final OrbitalState orbitalState = (OrbitalState)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getOrbitalState_19, new Object[] { date }, 69524591697201355L);
            return orbitalState;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    String getProperty(final String s) throws RemoteException {
        try {
            final String s2 = (String)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getProperty_20, new Object[] { s }, 77249282285080913L);
            return s2;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    Interval getRevInterval(final int n) throws RemoteException {
        try {
            final Interval interval = (Interval)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getRevInterval_21, new Object[] { new Integer(n) }, -6512119011987348864L);
            return interval;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    int getRevolutionNumber(final Date date) throws RemoteException {
        try {
            // The reply is unboxed through Integer. A null reply would throw NullPointerException
            // rather than return 0.
            final int intValue = (int)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getRevolutionNumber_22, new Object[] { date }, -2027748832593746032L);
            return intValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    SkyMap getSkyMap(final int n) throws RemoteException {
        try {
            final SkyMap skyMap = (SkyMap)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getSkyMap_23, new Object[] { new Integer(n) }, -3990550024259851706L);
            return skyMap;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    SkyMap getSkyMap(final SkyMap skyMap) throws RemoteException {
        try {
            // The SkyMap argument is serialized to the server, and a new SkyMap comes back. The
            // returned object is never the instance that was passed in.
            final SkyMap skyMap2 = (SkyMap)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getSkyMap_24, new Object[] { skyMap }, 2172128479324783459L);
            return skyMap2;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    String getVersion() throws RemoteException {
        try {
            final String s = (String)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_getVersion_25, null, -8081107751519807347L);
            return s;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    boolean isRevolutionInEclipseSeason(final int n) throws RemoteException {
        try {
            // The reply is unboxed through Boolean. A null reply throws NullPointerException
            // instead of giving false.
            final boolean booleanValue = (boolean)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_isRevolutionInEclipseSeason_26, new Object[] { new Integer(n) }, 8635899144269682110L);
            return booleanValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    boolean isRevolutionInORBITA(final int n) throws RemoteException {
        try {
            final boolean booleanValue = (boolean)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_isRevolutionInORBITA_27, new Object[] { new Integer(n) }, -194562420685200108L);
            return booleanValue;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void killBinary() throws RemoteException {
        try {
            // Once the remote call returns, this stub does nothing further. Any effect on the
            // server happens only there.
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_killBinary_28, null, 8505948322735024465L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    FlightDynamicsResult slewFrom(final FDAttitude fdAttitude, final FDAttitude fdAttitude2) throws RemoteException {
        try {
            final FlightDynamicsResult flightDynamicsResult = (FlightDynamicsResult)this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_slewFrom_29, new Object[] { fdAttitude, fdAttitude2 }, 2258264373909386159L);
            return flightDynamicsResult;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void startCacher(final Properties properties) throws RemoteException {
        try {
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_startCacher_30, new Object[] { properties }, -118417204483553105L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void stop() throws RemoteException {
        try {
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_stop_31, null, -2856118408655404442L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    void stopCacher() throws RemoteException {
        try {
            this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_stopCacher_32, null, 5162974261993342295L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    @Override
	public
    double[] toQuaternion(final FDAttitude fdAttitude) throws RemoteException {
        try {
            // The array returned is the deserialized copy received from the server.
            final double[] array = (double[])this.ref.invoke(this, RemoteFlightDynamicsImpl_Stub.$method_toQuaternion_33, new Object[] { fdAttitude }, -8603982718637299591L);
            return array;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
}

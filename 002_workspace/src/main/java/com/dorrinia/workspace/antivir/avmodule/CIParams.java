/*
 * Input record handed by reference to the native module's initModule, listPlugins and checkUpdate
 * calls. JNA lays its fields out in getFieldOrder's sequence: text in inline AV_STRING_SIZE-byte
 * buffers, numbers as native ints and longs, and the option and license-feature lists as pointers
 * beside separate count fields. Callers fill it through the setters, which encode strings with
 * AvUtils.STR_BYTE_CONV, and read it back through getters that decode the same way.
 */
package com.dorrinia.workspace.antivir.avmodule;

import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public class CIParams extends Structure {

    /**
     * Tag subtype that JNA treats as a pointer to this record; AvModuleLibrary declares its
     * parameters with it.
     */
    public static class ByReference extends CIParams implements Structure.ByReference {
    }

    /**
     * Explicitní absolutní cesta k ash.ini (cIniFileName)
     */
   public byte[]         ansiServerFileNameWithPath = AvUtils.createStringBytes();
   /**
    * Like every byte[] field here, its size in the native record is its array length, 1024 bytes
    * from createStringBytes.
    */
   public byte[]         ansiPluginsDirPath = AvUtils.createStringBytes();
   public byte[]         ansiInternalDBPath = AvUtils.createStringBytes();
   /**
    * additional temp dir path
    */
   public byte[]        	ansiTmpDirPath = AvUtils.createStringBytes();
       
   // additional params

   // proxy related info
   public int              proxyShortTimeout;     // host search
   /**
    * The three proxy timeouts go to the module as raw ints; nothing here converts units or rejects
    * zero or negative values.
    */
   public int              proxyLongTimeout;      // host search
   public int              proxyUpdateTimeout;    // update
   /**
    *  doba v sekundách mezi kontrolou zdali není třeba aktualizovat databázi, kontroluje se každou hodinu 
    */
   public int              updateInterval;       
   public int              maxThreads;           // max threads kolik vláken spustit v rámci jednoho plug-inu
   
   /**
    * how long to wait in seconds until trying to restart the module after module failure
    */
   public int 				restartWait;
   
   /**
    * Proxy server, user and password are stored as encoded text in the record, the same way as the
    * paths.
    */
   public byte[]       	proxyServer = AvUtils.createStringBytes();
   public byte[]        	proxyUser = AvUtils.createStringBytes();
   public byte[]       	proxyPass = AvUtils.createStringBytes();

   // plugins related
   public int              countOfAvirOptions;
   /**
    * As a Structure.ByReference field this holds only an address of COptionItem memory, not the
    * items themselves; countOfAvirOptions is the separate count field beside it.
    */
   public COptionItem.ByReference         avirOptions; // pointer !!!

   public byte[]      		licenseNumber = AvUtils.createStringBytes();
   /**
    * A Java long, so JNA reserves 8 bytes for it in the record.
    */
   public long             licenseExpiration;
   public int              countOfLicenseFeatures;
   /**
    * Another pointer-only field; when left null, JNA writes a null address.
    */
   public CLicenseFeature.ByReference     licenseFeatures; // option items
   public int              numDomains;
   public byte[]       	productName = AvUtils.createStringBytes();
   public byte[]       	productVersion = AvUtils.createStringBytes();
   public int              users;

   //nastavi debug mode do antivirusoveho modulu
   public boolean debugLogEnabled;

   /**
     * Definice parametru-List of Fields in Record
     * @return List of Fields in Record
     */
    @Override
    protected List getFieldOrder() {
        // JNA builds the native layout from this list in this order and refuses a list that leaves
        // out a public field, so any field that is added, renamed or moved must be changed here to
        // match the native record.
        return new ArrayList() {
            {
                add("ansiServerFileNameWithPath");
                add("ansiPluginsDirPath");
                add("ansiInternalDBPath");
                add("ansiTmpDirPath");
                add("proxyShortTimeout");
                add("proxyLongTimeout");
                add("proxyUpdateTimeout");
                add("updateInterval");
                add("maxThreads");
                add("restartWait");
                add("proxyServer");
                add("proxyUser");
                add("proxyPass");
                add("countOfAvirOptions");
                // avirOptions takes a pointer-sized slot here, not the size of the items.
                add("avirOptions");
                add("licenseNumber");
                add("licenseExpiration");
                add("countOfLicenseFeatures");
                add("licenseFeatures");
                add("numDomains");
                add("productName");
                add("productVersion");
                add("users");
                // JNA maps a Java boolean to a 4-byte native int by default.
                add("debugLogEnabled");
            }
        };
    }

    

	/**
	 * String getters decode the whole buffer through STR_BYTE_CONV each time they are called.
	 */
	public final String getAnsiServerFileNameWithPath() {
		return AvUtils.STR_BYTE_CONV.toString(ansiServerFileNameWithPath);
	}



	/**
	 * String setters swap in the array that STR_BYTE_CONV.toBytes returns rather than writing into
	 * the old one; because JNA sizes the field from the array length, that array must stay
	 * AV_STRING_SIZE bytes.
	 */
	public final void setAnsiServerFileNameWithPath(String ansiServerFileNameWithPath) {
		this.ansiServerFileNameWithPath = AvUtils.STR_BYTE_CONV.toBytes(ansiServerFileNameWithPath);
	}



	public final String getAnsiPluginsDirPath() {
		return AvUtils.STR_BYTE_CONV.toString(ansiPluginsDirPath);
	}



	public final void setAnsiPluginsDirPath(String ansiPluginsDirPath) {
		this.ansiPluginsDirPath = AvUtils.STR_BYTE_CONV.toBytes(ansiPluginsDirPath);
	}



	public final String getAnsiInternalDBPath() {
		return AvUtils.STR_BYTE_CONV.toString(ansiInternalDBPath);
	}



	public final void setAnsiInternalDBPath(String ansiInternalDBPath) {
		this.ansiInternalDBPath = AvUtils.STR_BYTE_CONV.toBytes(ansiInternalDBPath);
	}



	public final String getAnsiTmpDirPath() {
		return AvUtils.STR_BYTE_CONV.toString(ansiTmpDirPath);
	}



	public final void setAnsiTmpDirPath(String ansiTmpDirPath) {
		this.ansiTmpDirPath = AvUtils.STR_BYTE_CONV.toBytes(ansiTmpDirPath);
	}



	/**
	 * Numeric accessors pass values through unchanged, with no range checks.
	 */
	public final int getProxyShortTimeout() {
		return proxyShortTimeout;
	}



	public final void setProxyShortTimeout(int proxyShortTimeout) {
		this.proxyShortTimeout = proxyShortTimeout;
	}



	public final int getProxyLongTimeout() {
		return proxyLongTimeout;
	}



	public final void setProxyLongTimeout(int proxyLongTimeout) {
		this.proxyLongTimeout = proxyLongTimeout;
	}



	public final int getProxyUpdateTimeout() {
		return proxyUpdateTimeout;
	}



	public final void setProxyUpdateTimeout(int proxyUpdateTimeout) {
		this.proxyUpdateTimeout = proxyUpdateTimeout;
	}



	public final int getUpdateInterval() {
		return updateInterval;
	}



	public final void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}



	public final int getMaxThreads() {
		return maxThreads;
	}



	public final void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}



	public final int getRestartWait() {
		return restartWait;
	}



	public final void setRestartWait(int restartWait) {
		this.restartWait = restartWait;
	}



	public final String getProxyServer() {
		return AvUtils.STR_BYTE_CONV.toString(proxyServer);
	}



	public final void setProxyServer(String proxyServer) {
		this.proxyServer = AvUtils.STR_BYTE_CONV.toBytes(proxyServer);
	}



	public final String getProxyUser() {
		return AvUtils.STR_BYTE_CONV.toString(proxyUser);
	}



	public final void setProxyUser(String proxyUser) {
		this.proxyUser = AvUtils.STR_BYTE_CONV.toBytes(proxyUser);
	}



	public final String getProxyPass() {
		return AvUtils.STR_BYTE_CONV.toString(proxyPass);
	}



	public final void setProxyPass(String proxyPass) {
		this.proxyPass = AvUtils.STR_BYTE_CONV.toBytes(proxyPass);
	}



	public final int getCountOfAvirOptions() {
		return countOfAvirOptions;
	}



	public final void setCountOfAvirOptions(int countOfAvirOptions) {
		this.countOfAvirOptions = countOfAvirOptions;
	}



	public final COptionItem.ByReference getAvirOptions() {
		return avirOptions;
	}



	/**
	 * countOfAvirOptions is not updated here; set it separately with setCountOfAvirOptions.
	 */
	public final void setAvirOptions(COptionItem.ByReference avirOptions) {
		this.avirOptions = avirOptions;
	}



	public final String getLicenseNumber() {
		return AvUtils.STR_BYTE_CONV.toString(licenseNumber);
	}



	public final void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = AvUtils.STR_BYTE_CONV.toBytes(licenseNumber);
	}



	/**
	 * Returns the 64-bit value as stored; no date conversion is done here.
	 */
	public final long getLicenseExpiration() {
		return licenseExpiration;
	}



	public final void setLicenseExpiration(long licenseExpiration) {
		this.licenseExpiration = licenseExpiration;
	}



	/**
	 * The count getters return whatever was stored; they are not derived from the pointer fields.
	 */
	public final int getCountOfLicenseFeatures() {
		return countOfLicenseFeatures;
	}



	public final void setCountOfLicenseFeatures(int countOfLicenseFeatures) {
		this.countOfLicenseFeatures = countOfLicenseFeatures;
	}



	public final CLicenseFeature.ByReference getLicenseFeatures() {
		return licenseFeatures;
	}



	/**
	 * countOfLicenseFeatures is likewise set on its own, through setCountOfLicenseFeatures.
	 */
	public final void setLicenseFeatures(CLicenseFeature.ByReference licenseFeatures) {
		this.licenseFeatures = licenseFeatures;
	}



	public final int getNumDomains() {
		return numDomains;
	}



	public final void setNumDomains(int numDomains) {
		this.numDomains = numDomains;
	}



	public final String getProductName() {
		return AvUtils.STR_BYTE_CONV.toString(productName);
	}



	public final void setProductName(String productName) {
		this.productName = AvUtils.STR_BYTE_CONV.toBytes(productName);
	}



	public final String getProductVersion() {
		return AvUtils.STR_BYTE_CONV.toString(productVersion);
	}



	public final void setProductVersion(String productVersion) {
		this.productVersion = AvUtils.STR_BYTE_CONV.toBytes(productVersion);
	}



	public final int getUsers() {
		return users;
	}



	public final void setUsers(int users) {
		this.users = users;
	}



	public final boolean isDebugLogEnabled() {
		return debugLogEnabled;
	}



	/**
	 * Only changes this record's flag; AvModuleLibrary.enableDebugLog is a separate native call.
	 */
	public final void setDebugLogEnabled(boolean debugLogEnabled) {
		this.debugLogEnabled = debugLogEnabled;
	}


	
	


}

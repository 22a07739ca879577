package com.wm.app.b2b.server.migrate;

import com.zallador.platform.migration.Messages;
import com.zallador.platform.migration.migrators.AbstractMigrator;
import com.zallador.platform.migration.migrators.Constants;
import com.zallador.platform.migration.util.CommonMigrationUtil;
import com.wm.app.b2b.server.migrate.cmd.CmdLineProcessor;
import com.wm.app.b2b.server.migrate.cmd.CmdLineToolMigrationDriver;
import com.wm.data.IData;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base for IS migrators: resolves the source and destination install roots and their profile
 * directories, and rejects incompatible platform pairs.
 */
public abstract class AbstractISMigrator extends MigrationBase  {

    private static final String INTEGRATION_SERVER_FOLDER = "IntegrationServer";

    /** Constant for the profiles folder*/
    public static final String PROFILES_FOLDER = "profiles";

    /** The source profile directory */
    public String srcProfileDir;
    
    /** The destination profile directory */
    public String destProfileDir;
    
    /** Constant for the instances folder */
    private static final String INSTANCE_FOLDER_NAME = "instances";

    /** Constant for the single instances folder */
    private static final String IS_FOLDER_NAME = "IS";
    /**
     * Set the installation directory for source and target.
     * @throws MigrationException if the source and destination platforms are incompatible
     */
    public void setInstallationDirectory(IData inputData, AbstractMigrator migrator) throws MigrationException{
        // Profile folder names are taken from the paths as given, before those paths are replaced
        // by their install roots, because climbing to the root drops the instances/<name> part
        // they are derived from.
        InstallationData installationData = migrator.getInstallationData();
        
        // The Location of the profiles folder differs between single instances and multi instances
        String srcProfileFolderName = getProfileFolderName(installationData.getSrcDir());
        String destProfileFolderName = getProfileFolderName(installationData.getDestDir());
                
        //Validate and resolve the source and destination directories.
        String srcDir = installationData.getSrcDir();
        // For example, a source of /opt/sag/IntegrationServer/instances/prod becomes /opt/sag if
        // /opt/sag is the first directory up that lists IntegrationServer or profiles.
        srcDir = getInstallationDir(new File(srcDir)).getAbsolutePath();
        
        String destDir = installationData.getDestDir();
        destDir = getInstallationDir(new File(destDir)).getAbsolutePath();
        
        // From here on installationData holds the resolved install roots, not the directories
        // originally supplied.
        installationData.setSrcDir(srcDir);
        installationData.setDestDir(destDir);
        
        // Validate that if platform of source and destination matches
        this.validateInstallerPlatform(srcDir, destDir);
                 
        // Only reached when validateInstallerPlatform did not throw.
        MigrationUtil.recordMessage("Validated source and destination platform");
        
        // Resolve the Profile Folders
        this.srcProfileDir = srcDir+Constants.FILE_SEPARATOR+PROFILES_FOLDER+Constants.FILE_SEPARATOR+srcProfileFolderName;
        // For example, root /opt/sag with instance prod gives /opt/sag/profiles/IS_prod, and a
        // path without "instances" gives /opt/sag/profiles/IS.
        this.destProfileDir = destDir+Constants.FILE_SEPARATOR+PROFILES_FOLDER+Constants.FILE_SEPARATOR+destProfileFolderName;
    }
	
	 /**
     * Get the installation folder by tracking up from the install folder (i.e including one that end with /instances/instance_name.)
     * @throws MigrationException if no folder up from it lists IntegrationServer or profiles
     */
    public File getInstallationDir(File instanceDir) throws MigrationException {
        
        // The walk starts with instanceDir itself, so a directory that already lists
        // IntegrationServer or profiles is returned unchanged.
        String given = instanceDir.getPath();
        String[] filenames = instanceDir.list();
        // A folder that does not exist yet (an instance still to be created) lists nothing.
        ArrayList<String> filenameList = new ArrayList<String>(Arrays.asList(filenames == null ? new String[0] : filenames));

        while (!filenameList.contains(INTEGRATION_SERVER_FOLDER) && !filenameList.contains(PROFILES_FOLDER)) {
            instanceDir = instanceDir.getParentFile();
            if (instanceDir == null) {
                throw new MigrationException(given + " is not in an installation (no folder up from it holds " + INTEGRATION_SERVER_FOLDER + " or " + PROFILES_FOLDER + ")");
            }
            filenames = instanceDir.list();
            filenameList = new ArrayList<String>(Arrays.asList(filenames == null ? new String[0] : filenames));
        }
        return instanceDir;
    }
    
    /**
     * verify that source and destination images share the same platform type
     * 
     * @throws MigrationException
     *             if source and destination images are incompatible with respect to their package platform types
     */
    protected void validateInstallerPlatform(final String srcDir, final String destDir)
            throws MigrationException {

        // With the skip option present no platform lookup is done at all, so any pair of
        // installations is accepted.
        if (isSkipPlatformCompatibilityCheck()) {
            // -skipPlatformCompatCheck option passed so do not attempt to check compatibility of source
            // and destination platform(s)
            MigrationUtil
                    .recordDebugMessage("Skip check if source and destination's platform (os/arch) match as 'isSkipPlatformCompatibilityCheck' returned true.");
            return;
        }

        String srcPlatform = CommonMigrationUtil.getInstallerPlatform(new File(srcDir)); 
        String destPlatform = CommonMigrationUtil.getInstallerPlatform(new File(destDir));
        MigrationUtil.recordDebugMessage("Source Platform : "+srcPlatform+", Destination Platform : "+destPlatform);

        // An exact match passes. Otherwise a W32/WNT pair, two Unix platforms, or two Windows
        // platforms (32- or 64-bit in any mix) pass with a debug note. Every other pair throws,
        // naming both directories and platform descriptions.
        if (srcPlatform.equals(destPlatform)) {
            // both images using same platform so go ahead with the migration
            return;
        }
        else if (("W32".equals(srcPlatform) && "WNT".equals(destPlatform)) ||
                ("WNT".equals(srcPlatform) && "W32".equals(destPlatform))) {
            // as control comes here
            // source and dest platform are different
            MigrationUtil.recordDebugMessage(String.format(
                            "Source installation uses '%s' platform and destination installation - '%s', migration can proceed.",
                            srcPlatform, destPlatform));
        }else if (DistManUtils.isUNIX(srcPlatform) && DistManUtils.isUNIX(destPlatform)) {
            // as control comes here, source and dest platform are different but they are on Unix
            // So, migration can proceed
            MigrationUtil.recordDebugMessage(String.format(
                            "Source installation uses '%s' platform and destination installation - '%s', migration can proceed.",
                            srcPlatform, destPlatform));
        }else if((DistManUtils.isWindows(srcPlatform)||DistManUtils.isWindows64(srcPlatform)) && (DistManUtils.isWindows(destPlatform)||DistManUtils.isWindows64(destPlatform))) {
            // as control comes here
            // source and dest platform are different and both of them are windows
            MigrationUtil.recordDebugMessage(String.format(
                            "Source installation uses '%s' platform and destination installation - '%s', migration can proceed.",
                            srcPlatform, destPlatform));
        } else {
            // as control comes here source and destination platform types are incompatible so migration
            // cannot proceed
            throw new MigrationException(Messages.getMessage("OGIMIGE0107",
                    new Object[] { srcDir, DistManUtils.getPlatformDescription(srcPlatform), destDir, DistManUtils.getPlatformDescription(destPlatform) }));
        }
    }

    /**
     * Returns "IS" for a null path or one without a folder named instances. Otherwise it returns "IS_" plus the
     * name of the directory directly below the nearest ancestor named instances. For example,
     * .../instances/prod/config gives IS_prod.
     * @throws MigrationException if the path is the instances folder itself
     */
    private String getProfileFolderName(String instanceDirName) throws MigrationException{
       
        String profileFolderName = IS_FOLDER_NAME;
        
        if(instanceDirName != null && instanceDirName.contains(INSTANCE_FOLDER_NAME)) {
            File instanceDir = new File(instanceDirName);
            String instanceName = null;
            // The name comparison ignores case, and instanceName is always the child just walked
            // up from when the loop stops.
            while(instanceDir != null && !instanceDir.getName().equalsIgnoreCase(INSTANCE_FOLDER_NAME)){
                instanceName = instanceDir.getName();
                instanceDir = instanceDir.getParentFile();
            }
            if (instanceName == null) {
                throw new MigrationException(instanceDirName + " is an " + INSTANCE_FOLDER_NAME + " folder, not an instance");
            }
            profileFolderName = instanceDir == null ? IS_FOLDER_NAME : IS_FOLDER_NAME+"_"+instanceName;
        }
            
        return profileFolderName;
    }
    
    /**
     * This method returns true or false depending on whether -skipPlatformCompatCheck argument is specified.
     * @return true if -skipPlatformCompatCheck is specified otherwise it returns false.
     */    
    protected boolean isSkipPlatformCompatibilityCheck() {
        
        // Default result: every path except an explicit match falls through to this false.
        boolean skipPlatformCompatCheck = false;  
        
        UserFeedbackProvider feedbackProvider = MigrationApp.getUserFeedbackProvider(); 
        
        // Only the command-line driver carries the raw arguments, so any other feedback provider
        // means the check runs.
        if(feedbackProvider instanceof CmdLineToolMigrationDriver) {
            
            // cast to CmdLineToolMigrationDriver for further refinements
            CmdLineToolMigrationDriver migrationDriver = (CmdLineToolMigrationDriver)feedbackProvider;
            
            // constant to refer to "cmdLineProcessor" field
            final String CMD_LINE_PROCESSOR_FIELD = "cmdLineProcessor";
            
            // The arguments are reached through the driver's non-public cmdLineProcessor field. A
            // missing field, refused access, or a null value is caught, logged, and treated as
            // "not specified".
            try {
                // use reflection on CmdLineToolMigrationDriver to get a reference to the cmdLineProcessor field
                Field cmdLineProcessorField = CmdLineToolMigrationDriver.class.getDeclaredField(CMD_LINE_PROCESSOR_FIELD);
               
                // the field is not public, so make it accessible before reading it
                cmdLineProcessorField.setAccessible(true);
               
                // read the value of cmdLineProcessor field
                Object cmdLineProcessor = cmdLineProcessorField.get(migrationDriver);
                
                if (cmdLineProcessor instanceof CmdLineProcessor) {
                    // cast to CmdLineProcessor for further refinements
                    CmdLineProcessor lineProcessor = (CmdLineProcessor) cmdLineProcessor;
                    
                    // get migration arguments
                    String[] cmdArgs = lineProcessor.getArgs();
                    
                    // Null arguments are treated the same as an empty argument list.
                    if(cmdArgs == null) {
                        MigrationUtil.recordDebugMessage("No migration arguments specified (null)");
                        
                        // return false as cmdArgs == null
                        return false;
                    }
                    
                    for(int i=0; i<cmdArgs.length; i++) {
                        // Matching ignores case and position. The first occurrence is enough.
                        if("-skipPlatformCompatCheck".equalsIgnoreCase(cmdArgs[i])) {
                            return true; // return the method as soon as valid argument is detected
                        }
                    }
                    
                    // if control comes here, no valid argument was specified
                    MigrationUtil.recordDebugMessage(String.format("No '%s' migration driver argument specified, assuming false.",
                            "-skipPlatformCompatCheck"));
                } else {
                    MigrationUtil.recordDebugMessage(String.format(
                            "Migration driver's '%s' field (%s) is not an instance of %s . Cannot check if %s argument is specified, assuming false",
                            CMD_LINE_PROCESSOR_FIELD, cmdLineProcessor.getClass().getName(), CmdLineProcessor.class.getName(),
                            "-skipPlatformCompatCheck"));
                }
            }
            catch(NoSuchFieldException noField) {
                MigrationUtil.recordDebugMessage(String.format(
                        "Migration driver instance (%s) does not define a '%s' field. Cannot check if %s argument is specified, assuming false",
                        migrationDriver.getClass().getName(), 
                        CMD_LINE_PROCESSOR_FIELD, 
                        "-skipPlatformCompatCheck"));
            } 
            catch (SecurityException | IllegalAccessException | IllegalArgumentException | NullPointerException reflectiveProblem) {
                MigrationUtil.recordDebugMessage(String.format(
                        "Cannot read '%s' field of Migration driver instance (%s), reason: %s. Cannot check if %s argument is specified, assuming false",
                        CMD_LINE_PROCESSOR_FIELD, migrationDriver.getClass().getName(), reflectiveProblem.getMessage(), 
                        "-skipPlatformCompatCheck"));
            }
            // if control comes here because of any of the reasons mentioned above, the method returns
            // FALSE (assuming no such hidden argument was specified)
        }
        else {
            MigrationUtil.recordDebugMessage(String.format("UserFeedbackProvider (%s) is not an instance of %s, cannot check if %s argument is specified, assuming FALSE.",
                    feedbackProvider.getClass().getName(), CmdLineToolMigrationDriver.class.getName(),
                    "-skipPlatformCompatCheck"));
        }
        
        return skipPlatformCompatCheck;
    }
	
}

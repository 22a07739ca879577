/*
 * Brings an Integration Server instance into a multi-instance destination. When the destination
 * uses a multi-instance layout, the instance name is the last folder of the destination path. If
 * that instance folder or its IS_<name> profile is missing, the "create" target of is_instance.xml
 * builds the instance. The "update" target then installs source packages that the target
 * repository offers but the instance lacks. Each helper rereads the source and destination paths
 * from the feedback provider's installation data, and every Ant run goes through executeAntTarget.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * This is migrator for migrating IS instance directories
 *
 */
public class InstanceMigrator extends MigrationBase {
	
	public
	void migrate(IData inputData) throws Exception {
		
		//Get the instance directories.
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		// The destination path is taken as the instance folder itself, not as the installation
		// root.
		File targetDir = new File(installationData.getDestDir()); // Instances are only in the target.
		// For a layout that is not multi-instance, the method returns without recording any event.
		if (!IntegrationServerCmdLineToolMigrationDriver.isMultiInstanceLayout(installationData.getDestDir())){
			return;
		}
		// For a destination of .../instances/prod, the instance name is prod.
		String instanceName = targetDir.getName();
		
		String migratorName = this.migratorBean.getName();
		MigrationEvent event;
		
		boolean instanceExists = checkInstanceExists(instanceName);
		
		// Creation also runs when only one of the instance folder and its profile exists, because
		// checkInstanceExists returns false in that case.
		if (!instanceExists){
			//Instance does not exist.  Create instance
			createInstance(instanceName);
		}
		
		//Update the package list for the instance.  
		updatePackages(instanceName);
		
		// The success event is recorded whether or not an instance was created; a failed Ant
		// target never gets here because executeAntTarget ends the process.
		event = new MigrationEvent(migratorName, instanceName, MigrationUtil.formatMessage("instanceMigratorSuccessfulMsg", instanceName));
		MigrationApp.addMigrationEvent( event );
		return;
	}
	
	private void	createInstance(String name){
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		
		// The license key is looked for in the config folder of the instance named default.
		File defaultInstanceDir = new File(DirectoryProvider.getInstancesDir(targetDir), "default");
		File configDir = DirectoryProvider.getConfigDir(defaultInstanceDir);
		File licenseFile = new File(configDir, "licenseKey.xml");
		String licensePath = new File(configDir, "licenseKey.xml").getAbsolutePath();
		
		// Not all nodes may have a license key.
		
		MigrationUtil.recordMessage("\n");
		MigrationUtil.recordMessage("instanceMigratorCreateInstanceMsg", name);
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("instance.name", name);
		// The license.file property is set only when that key file exists, so the create target
		// receives no license path otherwise.
		if (licenseFile.exists()){
			propertyMap.put("license.file", licensePath);
			
		}
		executeAntTarget("create", propertyMap);
		MigrationUtil.recordMessage("instanceMigratorInstanceSuccessMsg", name);
		return;
	}
	
	/**
	 * This method checks for the existence of the given instance and
	 * of its profile
	 * @return true if both the instance and its profile exist
	 */
	private boolean checkInstanceExists(String instanceName){
		// The profile name follows the IS_<instance> form that AbstractISMigrator builds, so prod
		// gives IS_prod.
		String profileName = "IS" + "_" + instanceName;
		
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		File instanceDir = new File(DirectoryProvider.getInstancesDir(targetDir), instanceName);
		File profilesDir = new File(DirectoryProvider.getInstallRootDir(targetDir), AbstractISMigrator.PROFILES_FOLDER );
		File instanceProfileDir = new File(profilesDir, profileName);
		
		boolean instanceProfileExists = instanceProfileDir.exists();
		boolean instanceExists = instanceDir.exists();
		// Both exists checks have already run, so the non-short-circuit & gives the same result as
		// &&.
		if ( instanceProfileExists & instanceExists){
			MigrationUtil.recordMessage("instanceMigratorInstanceExistsMsg", instanceName);
			return true;
		} else {
			// A half-present instance (folder without profile, or the reverse) gets a warning and
			// still counts as missing.
			if (instanceProfileExists || instanceExists){
				MigrationUtil.recordWarning("instanceMigratorInstanceExistsWarn", instanceName);
			}
		}
		return false;
	}
	
	/**
	 * Update the instance package list with packages from source that aren't installed
	 * on the instance.
	 * @param instanceName
	 */
	private void updatePackages(String instanceName){
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File targetDir = new File(installationData.getDestDir()); // Instances are only in the target.
		File targetPkgDir = DirectoryProvider.getPackageDir(targetDir);
		File targetISRootPkgDir = DirectoryProvider.getPackageDir(DirectoryProvider.getISRootDir(targetDir));
		
		// Get the source packages.
		File srcDir =  new File(installationData.getSrcDir());
		File srcPackagesDir = DirectoryProvider.getPackageDir(srcDir);
		
		// Create the package to skip list.
		String[] corePkgArray = new String[]{"WmART", "WmARTExtDC", "WmAssetPublisher",
				"WmFlatFile","WmISExtDC","WmPublic","WmRoot",
				"WmTomcat","WmVCS","WmXSLT", "WmWin32"};
		// Core packages in this list are never offered for installation.
		final List<String> corePkgList = Arrays.asList(corePkgArray);
		
		// Get all the packages that need to be installed.
		FilenameFilter dirFilter = new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				
				File dir = new File(d, name);
				
				if (dir.isDirectory()){
					// Only directories whose names start with Wm and are not core are kept; WmTN
					// passes, while WmPublic and MyPkg are dropped.
					return (name.startsWith("Wm") && !corePkgList.contains(name));
				}
				return false;
			}
		};
		
		// nothing to do if the source has no such packages
		String[] srcWmPackageList = srcPackagesDir.list(dirFilter);
		// File.list returns null when the source packages folder is missing or cannot be read, so
		// both that case and an empty result end the update.
		if (srcWmPackageList == null || srcWmPackageList.length ==0){
			return; //No packages to install
		}
				
		// The repository is the packages folder under the IS root, while the installed list comes
		// from the instance's own packages folder.
		String[] targetRepoPackageList = targetISRootPkgDir.list(dirFilter);
		List<String> targetRepoWmPackageList = Arrays.asList(targetRepoPackageList);
		String[] targetInstalledPackages = targetPkgDir.list(dirFilter);
		List<String> targetInstalledWmPackages = Arrays.asList(targetInstalledPackages);
		
		List<String> targetInstallPkgs = new ArrayList<String>();
		List<String> notInTargetPkgList = new ArrayList<String>();
		
		// For source WmA, WmB, WmC with repository WmA, WmB and installed WmB, WmA is queued for
		// install, WmC is reported as unavailable, and WmB is skipped.
		for(String pkgName: srcWmPackageList){
			if(targetRepoWmPackageList.contains(pkgName)){
				if (!targetInstalledWmPackages.contains(pkgName)){
					targetInstallPkgs.add(pkgName);
				}
			} else {
				notInTargetPkgList.add(pkgName);
			}
		}
		if (!notInTargetPkgList.isEmpty()){
			MigrationUtil.recordMessage("instanceMigratorNoPkgsTarget", notInTargetPkgList.toString());
		}
		if (targetInstallPkgs.isEmpty()){
			return;
		}
		// The queued names are joined with commas and no trailing separator, so WmA and WmD become
		// "WmA,WmD".
		String pkgs = "";
		for(String pkgName: targetInstallPkgs){
			if (!pkgs.isEmpty()){
				pkgs += ",";
			}
			pkgs += pkgName;
		}
		
		MigrationUtil.recordMessage("instanceMigratorNoInstallPkgs", pkgs);
		
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put("instance.name", instanceName);
		propertyMap.put("package.list", pkgs);
		executeAntTarget("update", propertyMap);
		MigrationUtil.recordMessage("instanceMigratorInstallSuccess");
		
	}
	
	
	/**
	 * Execute the given target of the is_instance.xml build file in the instances directory
	 * @param targetName
	 * @param propertyMap
	 */
	private void executeAntTarget(String targetName, HashMap<String, String> propertyMap ){
		Project p;
		
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		File targetDir = new File(installationData.getDestDir());
		// The instances folder is the parent of the destination instance folder, and
		// is_instance.xml is read from there.
		File targetInstancesDir = targetDir.getParentFile().getAbsoluteFile();
		
		File buildFile = new File(targetInstancesDir, "is_instance.xml");
		String migratorName = this.migratorBean.getName();
		
		try{
			p = new Project();
			//set the default system properties
			p.setUserProperty( "ant.file" , buildFile.getAbsolutePath());
			// If the canonical path cannot be resolved, the absolute path is used instead.
			try{
				p.setUserProperty("instances.dir", targetInstancesDir.getCanonicalPath());
			} catch (Exception ex){
				p.setUserProperty("instances.dir", targetInstancesDir.getAbsolutePath());
			}
			p.setUserProperty("platform.installDir", DirectoryProvider.getInstallRootDir(targetDir).getAbsolutePath());
			
			//set any mandatory properties
			if (propertyMap != null && !propertyMap.isEmpty()){
				// Caller properties are set after the defaults, so a caller key with the same name
				// replaces the default value.
				for (String key: propertyMap.keySet()){
					p.setUserProperty( key , propertyMap.get(key));
				}
			}
			
			// The project is initialised before parsing, and the helper is registered under
			// ant.projectHelper so the build file is parsed with it.
			p.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			p.addReference("ant.projectHelper", helper);
			helper.parse(p, buildFile);
			//execute the target
			p.executeTarget(targetName);
		} catch (BuildException ex) {
			String description = MigrationUtil.formatMessage("instanceMigratorScriptTarget", targetName);
            // Generate report
            MigrationEvent event = new MigrationEvent(
                    migratorName,
                    description,
                    MigrationUtil.formatMessage("instanceMigratorErrExecutingMsg", new Object[] { description, ex.getLocalizedMessage() }),
                    false, /* not successful */
                    ex.getLocalizedMessage(),
                    ex
            );
            MigrationApp.addMigrationEvent( event );
            MigrationUtil.recordError(
                    "instanceMigratorErrExecutingMsg",
                    new Object[] { description, ex.getLocalizedMessage() },
                    ex );

            // After the failure event and error are recorded, the JVM exits with status 1, so the
            // caller never resumes and no later migration step runs.
            System.exit(1);
		}
		
	}
		
}

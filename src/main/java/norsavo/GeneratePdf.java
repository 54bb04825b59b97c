/*
 * Fills a JasperReports template and writes it as PDF or XLSX to the caller's stream, returning 0
 * on success and -1000 on failure. First it compiles any .jrxml in the configured folder whose
 * .jasper is missing or older, and checks that the requested report resolves inside that folder.
 * Next it opens a JDBC connection from the properties when none is passed, builds one parameter
 * map from the filter arguments, then fills and exports the report. The finally block closes the
 * connection, including one supplied by the caller.
 */
package norsavo;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class GeneratePdf  {
	
	
	static final Logger log4j = LogManager.getLogger(GeneratePdf.class.getName());

	
	
	/**
	 * Errors are logged rather than thrown. Exceptions, including a NullPointerException from a
	 * missing property, ref_date or doc_type, are caught and turn into -1000.
	 */
	public static Long executeReport(
			Properties rbConfig, 
			String reportName, 
			Long applicantId, 
			Long applicationId, 
			String archive_datefrom, 
			String archive_dateto, 
			String batch_object_id,
			String app_id,
			Long job_obj_id,
			String doc_type,
			DateTime ref_date,
			OutputStream outputStream,
			Connection conn){
		Long errorCode = 0L;
		
		

		try {

			HashMap hm = null;
			
			String path = rbConfig.getProperty("print.jrxml_path");
			
			// A missing folder property stops the method before any compilation or connection
			// work.
			if (path==null){
				log4j.error("Reports path is not properly configured. Configure the print.jrxml_path variable in svarog.properties");
				errorCode = -1000L;
				return errorCode;
			}
			
			log4j.debug("Reports path:"+path);
			final File folder = new File(path);
			File[] listOfJrxmls =folder.listFiles();
			// listFiles gives null when the path is not a readable directory.
			if (listOfJrxmls==null){
				log4j.error("Reports path is not properly configured. Configure the print.jrxml_path variable in svarog.properties to point to an existing dir on your system where the svarog jrxmls can be found!");
				errorCode = -1000L;
				return errorCode;
			}
			for (final File file : listOfJrxmls) {
				log4j.debug("Processing report:"+file.getName());
			    // The suffix check has no dot, so a file named "xjrxml" also passes and is
			    // compiled.
			    if (file.isFile() && file.getName().endsWith("jrxml")) {
			    	String jasperFilePath = file.getAbsolutePath().replace(".jrxml",".jasper");
			    	File jasper = new File(jasperFilePath);
			    	// Recompiles when the .jasper is absent or the source's modification time is
			    	// later. For example, a source at 2000 ms against a .jasper at 1500 ms
			    	// triggers a compile.
			    	if (!jasper.exists() || (file.lastModified()>jasper.lastModified())){
			    		log4j.debug("Recompiling:"+file.getName());
			    		
			            JasperCompileManager.compileReportToFile(
			            		file.getAbsolutePath(), 
			            		jasperFilePath);
			    	}
			    }
			}
			
			// Only logged; filling uses the compiled .jasper name.
			String jrxmlFileName = path+"/"+reportName+".jrxml";
			String jasperFileName = path+"/"+reportName+".jasper";
			// The trailing separator keeps a sibling folder such as "reports2" from passing a
			// prefix check against "reports". A reportName like "../x" canonicalises outside the
			// folder and is rejected.
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			if (!new File(jasperFileName).getCanonicalPath().startsWith(folderPath)) {
				log4j.error("Report "+reportName+" is not located in the configured reports path");
				errorCode = -1000L;
				return errorCode;
			}
			log4j.debug("Executing:"+jrxmlFileName);
			
			// These properties are read even when a connection is supplied. If one is absent, trim
			// throws and the result is -1000.
			String dbUrl = rbConfig.getProperty("conn.string");
			dbUrl = dbUrl.trim();
			log4j.debug("Database url:"+dbUrl);

			String dbDriver = rbConfig.getProperty("driver.name");
			dbDriver = dbDriver.trim();
			log4j.debug("Database driver:"+dbDriver);

			String dbUname = rbConfig.getProperty("user.name");
			dbUname = dbUname.trim();
			log4j.debug("Database user:"+dbUname);
			
			String dbPwd = rbConfig.getProperty("user.password");
			dbPwd = dbPwd.trim();
			log4j.debug("Database pass:****");

			if (conn==null){
				Class.forName(dbDriver);
				conn = DriverManager.getConnection(dbUrl, dbUname, dbPwd);
			}
					
			
			// A closed connection is only flagged here, and execution continues. A successful
			// export later resets the code to 0.
			if (conn!=null && conn.isClosed()){
				log4j.error("Database connection is closed!");
				errorCode = -1000L;
			} else {
				log4j.debug("Database connection is successful");
			}
			
			// Each later block replaces hm, so the last match wins, in this order: archive dates,
			// batch, job, app_id. For example, passing applicationId and app_id together fills
			// with only APP_ID. If nothing matches, hm stays null.
			if (applicationId!=null){				

				// Applicant parameter		
				BigDecimal convertLongappID = new BigDecimal(applicationId.longValue());
				if(reportName.equals("ReportControls")) {
					hm = new HashMap();
					hm.put("path", path+"/");
					hm.put("APPID", convertLongappID);
					log4j.debug("Report parameters:{}",hm);
				}else if(applicantId!=null && archive_datefrom==null){
					hm = new HashMap();
					hm.put("path", path+"/");
					hm.put("application_id", applicationId.intValue());
					hm.put("applicant_id", applicantId.intValue());
					// ref_date is dereferenced only on this branch.
					hm.put("print_date", new Timestamp(ref_date.getMillis()));
					log4j.debug("Report parameters:{}",hm);
				}
			}
			
			if (archive_datefrom !=null  && archive_dateto!=null) { 

				//Filter archive by dates
				hm = new HashMap();
				hm.put("path", path+"/");
				hm.put("date_from",archive_datefrom);
				hm.put("date_to",archive_dateto);
				log4j.debug("Report parameters:{}",hm);
			}
			
			if(batch_object_id !=null) {

				//Filter by batch object id
				hm = new HashMap();
				hm.put("path", path+"/");
				hm.put("object_id",batch_object_id);
				log4j.debug("Report parameters:{}",hm);
			}
			
			if(job_obj_id!=null) {
				// Job
				hm = new HashMap();
				hm.put("path", path+"/");
				hm.put("ID_SIMULAZIONE",job_obj_id);
				log4j.debug("Report parameters:{}",hm);
			}
			
			// app_id must be numeric text, or the BigDecimal constructor throws and the result is
			// -1000.
			if (app_id != null) {				

				// Application parameter		
				BigDecimal convertLongappID = new BigDecimal(app_id);
				
					hm = new HashMap();
					hm.put("path", path+"/");
					hm.put("APP_ID", convertLongappID);
					log4j.debug("Report parameters:{}",hm);
				
			}
			
			JasperPrint jprint = JasperFillManager.fillReport(jasperFileName, hm, conn);
			
			// Any doc_type other than PDF or EXCEL exports nothing, yet the method still returns
			// 0.
			if(doc_type.equals("PDF")) {
				JRExporter exporter= new JRPdfExporter();
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jprint);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
				exporter.exportReport();
			}
			
			if(doc_type.equals("EXCEL")) {
				JRXlsxExporter exporter = new JRXlsxExporter();
				exporter.setParameter(JRXlsExporterParameter.JASPER_PRINT, jprint);
				exporter.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputStream);
				exporter.exportReport();
			}
						
			log4j.debug("Generating PDF is successful");
			errorCode = 0L;
		} catch (Exception e) {
			log4j.error("Generating PDF failed!", e);			
			errorCode = -1000L;
		}		
		finally {
			try {
				// A failure on close sets -1000 even after a successful export.
				if (conn!=null){
					conn.close();
				}
			} catch (Exception e) {
				log4j.error("Error releasing conn", e);
				errorCode = -1000L;
			}
		}
		return errorCode;		
	}
	
}

/*
 * Sends the VirtServer operations through one ApiClient shared with every instance made this way.
 * setEndpoint must run before any request, since each path is appended to the base path it sets;
 * while that is null, buildCall fails with an ApiException. Every operation goes through call,
 * which sends the body as JSON and returns the answer read as the requested type, or null. deploy
 * first works locally: it reads the project file and finds the virt's port in its XML. It then
 * sends the file Base64-encoded, maps refusals to this package's exceptions and optionally starts
 * the virt.
 */
package com.welvitro.virtservercli.client.api;

import com.google.gson.reflect.TypeToken;
import com.welvitro.virtservercli.DeploymentException;
import com.welvitro.virtservercli.DeploymentStartException;
import com.welvitro.virtservercli.VirtAlreadyExistsException;
import com.welvitro.virtservercli.VirtDeployment;
import com.welvitro.virtservercli.VirtNotFoundException;
import com.welvitro.virtservercli.VirtServerAuthException;
import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.api.responses.DeploymentResult;
import com.welvitro.virtservercli.client.api.tools.TokenTools;
import com.welvitro.virtservercli.client.model.Tag;
import com.welvitro.virtservercli.gson.DeploymentSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * The VirtServer's operations. Every instance made with the default constructor works through the
 * shared client of {@link Configuration}.
 */
public class VirtServerApi {
    /**
     * Taken from Configuration, so setEndpoint or setClientEnvironment on any instance also
     * changes what every other instance sends.
     */
    private final ApiClient apiClient = Configuration.getDefaultApiClient();

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * @param hostAndPort the server as host:port, without a scheme
     */
    public void setEndpoint(String hostAndPort, ApiVersion apiVersion) {
        apiClient.setBasePath("http://" + hostAndPort + apiVersion.getBasePath());
    }

    /**
     * Marks the requests as coming from the command line.
     */
    public void setClientEnvironment() {
        // As a default header it rides on every later request of every instance; calling again
        // only rewrites the same value.
        apiClient.addDefaultHeader("Client", "CLI");
    }

    /**
     * Opens a session and stores its token for later runs.
     */
    public void login(String username, String password) throws ApiException {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("login", username);
        credentials.put("password", password);
        // The TypeToken keeps the generic Map<String, String> type for Gson, which Map.class alone
        // would lose.
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> session = call("/login", "POST", credentials, type);
        // Reached only on a 2xx answer; a refused login throws before this line and leaves any
        // stored token unchanged.
        TokenTools.saveToken(session.get("token"));
    }

    public void logout() throws ApiException {
        // If the server refuses the logout, call throws first and the stored token is kept.
        call("/logout", "POST", null, null);
        TokenTools.removeToken();
    }

    /**
     * Deploys the named virt of the project file, then starts it when autostart is true. The port
     * is the one given, else the one the project file names for that virt.
     */
    public DeploymentResult deploy(VirtDeployment virtDeployment) throws FileNotFoundException, XMLStreamException,
            VirtServerAuthException, VirtNotFoundException, VirtAlreadyExistsException, DeploymentException {
        File projectFile = virtDeployment.getProjectFile();
        // The whole file is read once into memory; the same bytes are searched for the port and
        // then sent.
        byte[] project = readProjectFile(projectFile);
        // Runs before any request, so a virt missing from the project fails without contacting the
        // server.
        Integer projectPort = findVirtPort(project, virtDeployment.getVirtName(), projectFile.getName());

        Map<String, Object> request = new HashMap<>();
        request.put("virtName", virtDeployment.getVirtName());
        request.put("projectFileName", projectFile.getName());
        request.put("projectFile", Base64.getEncoder().encodeToString(project));
        // A given port wins: with 8090 given the request carries 8090 even if the project names
        // 8088; otherwise the project's port, or null when it has none.
        request.put("port", virtDeployment.getPort() != null ? virtDeployment.getPort() : projectPort);
        request.put("autoStart", virtDeployment.getAutoStart());
        request.put("replace", virtDeployment.isReplace());
        request.put("projectPassword", virtDeployment.getProjectPassword());

        DeploymentResult result;
        try {
            result = call("/deployments", "POST", request, DeploymentResult.class);
        } catch (ApiException e) {
            // The server's body goes into the message so the user sees why the session was
            // refused.
            if (e.getCode() == 401) {
                throw new VirtServerAuthException("The VirtServer refused the session, please log in again: " + e.getResponseBody());
            }
            if (e.getCode() == 409) {
                // This exception carries no message and no cause.
                throw new VirtAlreadyExistsException();
            }
            // Every other failure, including one with no answer (code 0), gets a null ID since no
            // deployment was made.
            throw new DeploymentException(e, null);
        }

        // Boolean.TRUE.equals treats a null autostart like false without an unboxing
        // NullPointerException.
        if (Boolean.TRUE.equals(virtDeployment.getAutoStart())) {
            try {
                startVirt(result.getDeploymentId());
            } catch (ApiException e) {
                // The virt is deployed by now, so its ID travels with the exception for the caller
                // to report.
                throw new DeploymentStartException(e, result.getDeploymentId());
            }
        }
        return result;
    }

    private static byte[] readProjectFile(File projectFile) throws FileNotFoundException {
        try (InputStream in = new FileInputStream(projectFile)) {
            return in.readAllBytes();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Finds the virt in the project: an element whose local name ends in MockService and whose
     * name attribute is the virt's name.
     *
     * @return the virt's port in the project, null when it has none
     */
    static Integer findVirtPort(byte[] project, String virtName, String projectName)
            throws XMLStreamException, VirtNotFoundException {
        // Bytes that are not well-formed XML make next() throw XMLStreamException, which
        // propagates out of deploy.
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(project));
        try {
            while (reader.hasNext()) {
                // getLocalName drops any namespace prefix; StringUtils.equals is null-safe, and
                // the first matching element ends the search.
                if (reader.next() == XMLStreamConstants.START_ELEMENT
                        && reader.getLocalName().endsWith("MockService")
                        && StringUtils.equals(virtName, reader.getAttributeValue(null, "name"))) {
                    String port = reader.getAttributeValue(null, "port");
                    // An absent or empty port attribute gives null; port="8088" gives 8088.
                    return StringUtils.isEmpty(port) ? null : Integer.valueOf(port);
                }
            }
        } finally {
            reader.close();
        }
        // Reached only after the whole document was read with no match.
        throw new VirtNotFoundException("Virt '" + virtName + "' not found in project file " + projectName);
    }

    public void startVirt(String deploymentId) throws ApiException {
        // The ID is escaped so characters such as a slash or space cannot change the path.
        call("/deployments/" + escape(deploymentId) + "/start", "POST", null, null);
    }

    public void stopVirt(String deploymentId) throws ApiException {
        call("/deployments/" + escape(deploymentId) + "/stop", "POST", null, null);
    }

    public void deleteDeployment(String deploymentId) throws ApiException {
        call("/deployments/" + escape(deploymentId), "DELETE", null, null);
    }

    /**
     * A null port or autostart leaves that value as it is.
     */
    public void updateMetadata(String deploymentId, Integer port, Boolean autoStart) throws ApiException {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("port", port);
        metadata.put("autoStart", autoStart);
        // One PUT on the deployment's own path, the same path deleteDeployment uses with DELETE.
        call("/deployments/" + escape(deploymentId), "PUT", metadata, null);
    }

    public void createTag(Tag tag) throws ApiException {
        call("/tags", "POST", tag, null);
    }

    public void deleteTag(String name) throws ApiException {
        call("/tags/" + escape(name), "DELETE", null, null);
    }

    public void updateTag(String oldName, Tag tag) throws ApiException {
        // The path names the tag by its old name while the body carries the new Tag, so a rename
        // sends both.
        call("/tags/" + escape(oldName), "PUT", tag, null);
    }

    public void assignTag(String deploymentId, Tag tag) throws ApiException {
        // The tag goes in the body here, whereas unassignTag names it in the path.
        call("/deployments/" + escape(deploymentId) + "/tags", "POST", tag, null);
    }

    public void unassignTag(String deploymentId, String name) throws ApiException {
        call("/deployments/" + escape(deploymentId) + "/tags/" + escape(name), "DELETE", null, null);
    }

    public List<DeploymentSummary> getDeployedVirts() throws ApiException {
        // The TypeToken gives Gson the element type, so the JSON array becomes DeploymentSummary
        // objects.
        return call("/deployments", "GET", null, new TypeToken<List<DeploymentSummary>>() {}.getType());
    }

    public String getAuditLog() throws ApiException {
        // String.class makes execute return the body text unparsed.
        return call("/audit", "GET", null, String.class);
    }

    private <T> T call(String path, String method, Object body, Type returnType) throws ApiException {
        // No query parameters or per-call headers are passed, so only the shared default headers
        // go out; a null returnType makes the result null.
        return apiClient.<T>execute(apiClient.buildCall(path, method, null, body, null, null, new String[] {}, null), returnType)
                .getData();
    }

    private static String escape(String pathSegment) {
        // URLEncoder writes form encoding, where a space becomes "+", which a path reads as a
        // literal plus; a real plus is already "%2B", so the replace touches only spaces: "Team
        // server" becomes "Team%20server", "a+b" becomes "a%2Bb".
        return URLEncoder.encode(pathSegment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

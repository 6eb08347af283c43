<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Archive query</title></head>
<body>
<h1>Archive query</h1>
<form method="post" action="results.htm">
  <input type="hidden" name="queryMode" value="initialquery">
  <input type="hidden" name="sessionID" value="<c:out value='${sessionID}'/>">
  <table>
    <tr><td><label for="patientID">Patient ID</label></td><td><input id="patientID" name="patientID"> (% matches any characters)</td></tr>
    <tr><td><label for="patientName">Patient name</label></td><td><input id="patientName" name="patientName"> (LAST^FIRST, % allowed)</td></tr>
    <tr><td><label for="modality">Modality</label></td><td><input id="modality" name="modality" size="4"></td></tr>
    <tr><td><label for="startDate">Study date from</label></td><td><input id="startDate" name="startDate"> to
      <input id="endDate" name="endDate"> (MM/DD/YYYY or YYYY-MM-DD)</td></tr>
    <tr><td><label for="uid">Study instance UID</label></td><td><input id="uid" name="uid" size="64"> (% allowed)</td></tr>
    <tr><td><label for="resultsPerPage">Results per page</label></td><td><select id="resultsPerPage" name="resultsPerPage">
      <option>10</option><option selected>20</option><option>50</option><option>100</option></select></td></tr>
  </table>
  <button type="submit">Search</button>
</form>
</body>
</html>

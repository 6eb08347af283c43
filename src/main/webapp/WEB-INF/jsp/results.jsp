<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Archive results</title>
<style>table.studies { width: 100%; border-collapse: collapse; } table.studies td, table.studies th { border: 1px solid #ccc; text-align: left; }
button.link { border: none; background: none; color: #00c; text-decoration: underline; cursor: pointer; padding: 0; font: inherit; }</style>
</head>
<body>
<c:set var="da" value="${displayArguments}"/>
<h1>Archive results</h1>
<p><a href="query.htm">New query</a></p>
<p class="message"><c:out value="${da.resultsFoundMessage}"/></p>
<p>Studies ${da.pageStartIndex + 1} to ${da.pageEndIndex + 1} of ${da.numberOfStudies}, page ${da.pageNumber} of ${da.numberOfPages}</p>
<%-- every action posts back: sorting (the same column again toggles the direction), paging, expanding a study --%>
<form id="sortForm" method="post" action="results.htm"><input type="hidden" name="queryMode" value="sort"><input type="hidden" name="pageNumber" value="${da.pageNumber}"></form>
<form id="pageForm" method="post" action="results.htm"><input type="hidden" name="queryMode" value="page"></form>
<form id="expandForm" method="post" action="results.htm"><input type="hidden" name="queryMode" value="expandview"><input type="hidden" name="pageNumber" value="${da.pageNumber}"></form>
<table class="studies">
  <tr>
    <th></th>
    <c:if test="${da.patientIDColumnWidth > 0}"><th style="width:${da.patientIDColumnWidth}%"><button class="link" form="sortForm" name="sort" value="patID">Patient ID</button></th></c:if>
    <c:if test="${da.patientNameColumnWidth > 0}"><th style="width:${da.patientNameColumnWidth}%"><button class="link" form="sortForm" name="sort" value="patName">Patient name</button></th></c:if>
    <c:if test="${da.studyDateColumnWidth > 0}"><th style="width:${da.studyDateColumnWidth}%"><button class="link" form="sortForm" name="sort" value="studyDate">Study date</button></th></c:if>
    <c:if test="${da.studyDescriptionColumnWidth > 0}"><th style="width:${da.studyDescriptionColumnWidth}%"><button class="link" form="sortForm" name="sort" value="studyDesc">Description</button></th></c:if>
    <c:if test="${da.modalityColumnWidth > 0}"><th style="width:${da.modalityColumnWidth}%"><button class="link" form="sortForm" name="sort" value="mod">Modality</button></th></c:if>
    <c:if test="${da.studyUIDColumnWidth > 0}"><th style="width:${da.studyUIDColumnWidth}%"><button class="link" form="sortForm" name="sort" value="studyUID">Study UID</button></th></c:if>
  </tr>
  <c:forEach items="${studies}" var="s" varStatus="st">
  <c:set var="expanded" value="false"/>
  <c:forEach items="${studyDetailIndexList}" var="d"><c:if test="${d == st.index}"><c:set var="expanded" value="true"/></c:if></c:forEach>
  <tr class="study">
    <td><c:if test="${!expanded}"><button class="link" form="expandForm" name="studyDetailIndex" value="${st.index}">+</button></c:if></td>
    <c:if test="${da.patientIDColumnWidth > 0}"><td><c:out value="${s.patient.patID}"/></td></c:if>
    <c:if test="${da.patientNameColumnWidth > 0}"><td><c:out value="${s.patient.prettyPatientName}"/></td></c:if>
    <c:if test="${da.studyDateColumnWidth > 0}"><td><c:out value="${s.prettyDate}"/></td></c:if>
    <c:if test="${da.studyDescriptionColumnWidth > 0}"><td><c:out value="${s.description}"/></td></c:if>
    <c:if test="${da.modalityColumnWidth > 0}"><td><c:out value="${s.modsInStudy}"/></td></c:if>
    <c:if test="${da.studyUIDColumnWidth > 0}"><td><c:out value="${s.studyUID}"/></td></c:if>
  </tr>
  <c:if test="${expanded}">
  <tr class="series"><td></td><td colspan="6"><table>
    <tr><th>Series</th><th>Modality</th><th>Description</th><th>Images</th><th>Series UID</th></tr>
    <c:forEach items="${s.series}" var="se">
    <tr><td><c:out value="${se.seriesNumber}"/></td><td><c:out value="${se.modality}"/></td><td><c:out value="${se.description}"/></td>
      <td><c:out value="${se.numInstances}"/></td><td><c:out value="${se.seriesIUID}"/></td></tr>
    </c:forEach>
  </table></td></tr>
  </c:if>
  </c:forEach>
</table>
<p>Pages:
<c:forEach begin="1" end="${da.numberOfPages}" var="p">
  <c:choose><c:when test="${p == da.pageNumber}"><b>${p}</b></c:when>
  <c:otherwise><button class="link" form="pageForm" name="pageNumber" value="${p}">${p}</button></c:otherwise></c:choose>
</c:forEach>
</p>
</body>
</html>

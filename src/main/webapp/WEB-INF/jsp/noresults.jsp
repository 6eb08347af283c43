<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>No results</title></head>
<body>
<h1>No results</h1>
<p class="error"><c:out value="${displayArguments.errorMessage}"/></p>
<p><a href="query.htm">New query</a></p>
</body>
</html>

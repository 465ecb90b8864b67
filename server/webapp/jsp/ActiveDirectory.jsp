<%@ page contentType="text/plain; charset=UTF-8" %>page=ActiveDirectory
resetCommand=${resetCommand}
createCommand=${createCommand}

<%@ page contentType="text/plain; charset=UTF-8" %>step=${ImportPdtForm.step}
fileEncoding=${ImportPdtForm.fileEncoding}
fileName=${ImportPdtForm.theFile.fileName}
fileSize=${ImportPdtForm.theFile.fileSize}

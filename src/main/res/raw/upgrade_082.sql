CREATE TABLE CodeDefinitionElement (CodeDefId INTEGER)
go

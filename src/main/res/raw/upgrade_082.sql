CREATE TABLE CodeDefinitionElement (CodeDefId INTEGER NOT NULL)
go
